/*
 * Keeps up to queueSize frames, newest first, retaining each added frame and releasing each one it
 * drops or disposes, so queued frames keep their images open.
 */
package com.beldavel.libs.myknn.sar

import kotlin.collections.ArrayDeque

class SarFrameQueue(private val queueSize: Int = FRAMES_COUNT) {

    /**
     * Room for one extra frame before the oldest is dropped.
     */
    private val mQueue = ArrayDeque<SarFrame>(queueSize + 1)

    val size: Int
        @Synchronized get() = mQueue.size

    @Synchronized
    operator fun get(index: Int): SarFrame {
        return mQueue[index]
    }

    @Synchronized
    fun add(frame: SarFrame) {
        frame.retain()
        mQueue.addFirst(frame)
        if (mQueue.size > queueSize) {
            mQueue.removeLast().release()
        }
    }

    @Synchronized
    fun first(): SarFrame {
        return mQueue.first()
    }

    /**
     * Returns the oldest frame whose ts is still at or above ts, or the newest when ts is null or
     * newer than all; for frames 5,4,3 and ts 3.5 it returns 4.
     */
    @Synchronized
    fun resolve(ts: Long?): SarFrame? {
        val size = mQueue.size
        if (size == 0) {
            return null
        }
        var frame = mQueue.first()
        if (ts == null || ts == frame.ts) {
            return frame
        }
        for (i in 1..<size) {
            val next = mQueue[i]
            if (next.ts < ts) {
                break
            }
            frame = next
        }
        return frame
    }

    @Synchronized
    fun dispose() {
        while (mQueue.isNotEmpty()) {
            mQueue.removeLast().release()
        }
    }

    companion object {
        const val FRAMES_COUNT = 5
    }
}
