/*
 * Turns a stream of distance samples into smoothed measures and detected peaks, each with an
 * enter, reach and leave point. update drops off samples, smooths each sample through filter's
 * sliding window and records it as a keypoint. It then finds where the current level was entered
 * and reached. The resulting candidate peak is appended, or merges with or replaces the last peak
 * when that peak's leave lies within sPeakActTs of the new measure. After each update the
 * keypoints are trimmed to start at the enter point.
 */
package com.beldavel.libs.myknn.sar

import com.beldavel.libs.mykcv.util.closeTo
import kotlin.math.abs
import kotlin.math.roundToInt

class SarMotion(
    val bid: Int,
    val mapping: SarMapping,
    val bgTs: Long,
    val motTs: Long
) : AutoCloseable {
    @Volatile
    var closed = false

    @Volatile
    var finished = false

    var mWindow = mutableListOf<SarDistance>()
    val mKpts = mutableListOf<SarMeasure>()
    val mPeaks = mutableListOf<SarMeasurePeak>()
    var mCur: SarDistance? = null
    var mLastOnTs = 0L

    val lastPeak: SarMeasurePeak?
        get() = mPeaks.lastOrNull()

    val bestPeak: SarMeasurePeak?
        get() {
            // Only peaks lasting at least sPeakValidTs qualify; the one reaching farthest wins, or
            // null if none does.
            return mPeaks.filter { it.duration >= sPeakValidTs }
                .sortedByDescending { it.reach.dist }
                .firstOrNull()
        }

    fun setCur(distance: SarDistance) {
        mCur = distance
    }

    @Synchronized
    fun finish() {
        if (finished) return
        finished = true
    }

    // Keeps only the trailing run of samples that are recent and close in distance, then averages them
    private fun filter(cur: SarDistance): SarMeasure {
        val curTs = cur.ts
        val dist = cur.dist
        var wnd = mWindow
        // Scans newest to oldest; after previous(), nextIndex() is the index of the first sample
        // over 500 ms older than cur or over 1.3 away, or -1 if every sample fits.
        val windowIdx = wnd.listIterator(wnd.size).run {
            while (hasPrevious()) {
                val d = previous()
                if (curTs - d.ts > 500L || abs(d.dist - dist) > 1.3f) {
                    return@run nextIndex()
                }
            }
            -1
        }
        // A break at the newest sample keeps nothing; otherwise only the samples after the break
        // survive.
        if (windowIdx == wnd.size - 1) {
            wnd.clear()
        } else if (windowIdx >= 0) {
            wnd = wnd.subList(windowIdx + 1, wnd.size)
            mWindow = wnd
        }
        wnd.add(cur)
        var count = 0
        var sum = 0f
        for (m in wnd) {
            sum += m.dist
            ++count
        }
        // Rounds to one decimal, e.g. 2.0, 2.1 and 2.3 average 2.133, giving 21 and then 2.1.
        val avg = (sum / count * 10).roundToInt() / 10f
        return SarMeasure(count, avg, cur, wnd.first())
    }

    private fun addKpt(kp: SarMeasure) {
        mKpts.lastOrNull()?.let {
            // Skips a measure that closeTo puts within 0.01 of the previous keypoint.
            if (closeTo(it.dist, kp.dist, 0.01f)) return
        }
        mKpts.add(kp)
    }

    @Synchronized
    fun update(distance: SarDistance) {
        if (distance.off) return

        mLastOnTs = distance.ts

        val mea = filter(distance)
        addKpt(mea)

        val enter = findEnter(mKpts, mea)
        val peak = run {
            // A candidate exists only when the enter point is not after the measure.
            if (mea.ts - enter.ts >= 0) {
                val reach = findReach(mKpts, enter, mea)
                SarMeasurePeak(mea, enter, reach)
            } else null
        }

        val lastPeak = mPeaks.lastOrNull()

        // Sticky when the last peak's leave is at most sPeakActTs before this measure.
        val isSticky = lastPeak?.run { (mea.ts - leave.ts) <= sPeakActTs } ?: false
        if (!isSticky) {
            if (peak != null) {
                addPeak(mPeaks, peak)
            }
        } else lastPeak!!.run {
            when {
                // Same or earlier enter with a larger smoothing window replaces the last peak.
                enter.ts <= this.enter.ts && mea.count > measure.count -> {
                    if (peak != null) {
                        mPeaks.remove(this)
                        addPeak(mPeaks, peak)
                    }
                }
                // A higher level supersedes it; the old peak stays only if it already lasted
                // sPeakValidTs.
                mea.dist > measure.dist && peak != null -> {
                    if (duration < sPeakValidTs) {
                        mPeaks.remove(this)
                    }
                    addPeak(mPeaks, peak)
                }
                // Still within sPeakLeaveTh below the peak, so its leave moves to this sample.
                mea.dist > measure.dist - sPeakLeaveTh -> {
                    this.leave = mea.cur
                }
                else -> {
                    if (peak != null) {
                        // After a clear drop, the candidate is kept only if it spans more than
                        // sPeakActTs.
                        if (peak.run { measure.ts - enter.ts } > sPeakActTs) {
                            addPeak(mPeaks, peak)
                        }
                    }
                }
            }
        }
        removeKpts(enter.ts)
    }

    private fun removeKpts(enterTs: Long) {
        // mKpts is non-empty here, since addKpt either added a keypoint or compared against an
        // existing one.
        if (mKpts[0].ts < enterTs) {
            val iter = mKpts.iterator()
            while (iter.hasNext()) {
                if (iter.next().ts < enterTs) {
                    iter.remove()
                }
            }
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
    }

    companion object {
        const val sPeakValidTs = 500L
        const val sPeakActTs = 400L
        const val sPeakLeaveTh = 1.3f

        private fun findEnter(kpts: MutableList<SarMeasure>, mea: SarMeasure): SarDistance {
            val mDist = mea.dist
            val idx = kpts.listIterator(kpts.size).run {
                while (hasPrevious()) {
                    // Stops at the newest keypoint over sPeakLeaveTh from the level; e.g. 1.0,
                    // 3.0, 3.1 at level 3.1 stops at 1.0, so enter is 3.0's sample.
                    if (abs(previous().dist - mDist) > sPeakLeaveTh) return@run nextIndex()
                }
                -1
            }
            // If no keypoint differs, or only the newest one does, the window start is used.
            return if (idx < 0 || idx >= kpts.size - 1) {
                mea.st
            } else kpts[idx + 1].cur
        }

        private fun findReach(
            kpts: MutableList<SarMeasure>,
            enter: SarDistance,
            mea: SarMeasure
        ): SarDistance {
            // First keypoint sample from enter to the measure within 0.11 of its level, else the
            // current sample.
            return kpts.filter { it.ts in enter.ts..mea.ts }.map { it.cur }
                .find { abs(it.dist - mea.dist) < 0.11 } ?: mea.cur
        }

        fun addPeak(peaks: MutableList<SarMeasurePeak>, peak: SarMeasurePeak) {
            peaks.add(peak)
        }
    }
}
