/*
 * Keeps face crops grouped by tid in FaceCropTrack objects and returns them either by timestamp or
 * as the best retained crop. Adding either kind schedules a one-shot timer task if none is
 * pending; each run closes crops older than 30 seconds and reschedules itself while any track
 * remains. Tracks left empty are removed on pick, cleanup and clear, and close clears everything
 * before cancelling the timer.
 */
package com.beldavel.plugins.pose.func.face

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

class FaceCropStore : AutoCloseable {
    val mTracks = ConcurrentHashMap<Int, FaceCropTrack>()
    var mTimer = Timer()
    /**
     * Pending cleanup task; null means none is scheduled.
     */
    var mTask: TimerTask? = null

    @Synchronized
    fun add(crop: FaceCrop) {
        val tid = crop.meta.tid
        // The track is created and registered the first time a tid is seen.
        val track = mTracks[tid] ?: FaceCropTrack(tid).also {
            mTracks[tid] = it
        }
        track.add(crop)
        initCleaner()
    }

    @Synchronized
    fun retain(crop: FaceCrop) {
        val tid = crop.meta.tid
        val track = mTracks[tid] ?: FaceCropTrack(tid).also {
            mTracks[tid] = it
        }
        track.retain(crop)
        initCleaner()
    }

    @Synchronized
    fun pick(tid: Int, ts: Long): FaceCrop? {
        val track = mTracks[tid] ?: return null
        val crop = track.pick(ts)
        if (track.isEmpty()) {
            // 移除Track避免无限膨胀
            mTracks.remove(tid)
        }
        return crop
    }

    @Synchronized
    fun pickRetain(tid: Int): FaceCrop? {
        val track = mTracks[tid] ?: return null
        val crop = track.pickRetain()
        if (track.isEmpty()) {
            // 移除Track避免无限膨胀
            mTracks.remove(tid)
        }
        return crop
    }

    /**
     * Unsynchronized check first, then a recheck under the lock so only one task is ever pending.
     */
    private fun initCleaner() {
        if (mTask != null) return

        synchronized(this) {
            if (mTask == null) {
                val task = object : TimerTask() {
                    override fun run() {
                        cleanExpired()
                    }
                }
                mTask = task
                // Runs once, 10 seconds later; cleanExpired decides whether another run follows.
                mTimer.schedule(task, 10 * 1000)
            }
        }
    }

    @Synchronized
    fun cleanExpired() {
        // Reset before cleaning so the initCleaner call below can schedule the next run.
        mTask = null
        // 30s没有释放
        val expiredTs = System.currentTimeMillis() - 30 * 1000
        val itr = mTracks.iterator()
        while (itr.hasNext()) {
            val track = itr.next().value
            track.cleanExpired(expiredTs)
            if (track.isEmpty()) {
                itr.remove()
            }
        }
        if (!mTracks.isEmpty()) {
            initCleaner()
        }
    }

    @Synchronized
    fun clear() {
        val itr = mTracks.iterator()
        while (itr.hasNext()) {
            val track = itr.next().value
            track.clear()
            if (track.isEmpty()) {
                itr.remove()
            }
        }
    }

    /**
     * Picked crops were already handed out, so only crops still held here are closed.
     */
    override fun close() {
        clear()
        mTimer.cancel()
    }
}
