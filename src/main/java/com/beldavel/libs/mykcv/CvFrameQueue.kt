/*
 * Holds up to queueSize frames, newest first, retaining each one on add and releasing it when it
 * falls off the back or on dispose; every method locks on the queue instance.
 */
package com.beldavel.libs.mykcv

/**
 * 帧缓冲池
 */
class CvFrameQueue(private val queueSize: Int = FRAMES_COUNT) {
    companion object {
        const val FRAMES_COUNT = 5
    }

    private val mQueue = ArrayDeque<CvFrame>(queueSize + 1)

    @Synchronized
    fun add(frame: CvFrame) {
        frame.retain()
        mQueue.addFirst(frame)
        if (mQueue.size > queueSize) {
            mQueue.removeLast().release()
        }
    }

    @Synchronized
    fun first(): CvFrame = mQueue.first()

    /**
     * 返回时间戳不早于 ts 的最旧帧；ts 为空时返回最新帧
     */
    @Synchronized
    fun resolve(ts: Long?): CvFrame? {
        if (mQueue.isEmpty()) return null
        var base = mQueue.first()
        if (ts != null && ts != base.ts()) {
            for (i in 1 until mQueue.size) {
                val next = mQueue[i]
                // With timestamps falling toward the back, the scan stops at the first frame older
                // than ts; e.g. ts 20 over [30, 25, 15] returns 25.
                if (next.ts() < ts) break
                base = next
            }
        }
        return base
    }

    @Synchronized
    fun dispose() {
        while (mQueue.isNotEmpty()) {
            mQueue.removeLast().release()
        }
    }
}
