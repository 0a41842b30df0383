/*
 * Feeds each frame's pose detections into an OCSort body tracker and turns the returned
 * detection-to-track pairs into BpTrack records.
 */
package com.beldavel.libs.myknn.tracker.bp

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.model.YOLOPose
import com.beldavel.libs.myknn.tracker.common.TsDet
import com.beldavel.libs.myknn.tracker.ocsort.OCSort

class BpTracker {
    // Person's Body tracker
    val mBodyTracker = OCSort(det_thresh = 0.45f)
    var mLastTs: Long = 0

    @Synchronized
    fun update(meta: CvFrameMeta, poses: List<YOLOPose>): List<BpTrack> {
        // Frames older than the last accepted one return nothing, so tracker state only moves
        // forward; equal timestamps still run.
        if (meta.ts < mLastTs) {
            return emptyList()
        }
        mLastTs = meta.ts

        val matches = mBodyTracker.update(poses.map { TsDet(it.det, meta) })
        val bpTracks = mutableListOf<BpTrack>()
        for ((dIdx, tid) in matches) {
            // Ids with no track are skipped, so results may be fewer than matches.
            mBodyTracker.getTrack(tid)?.also { trk ->
                bpTracks.add(BpTrack(tid, meta.ts, trk.bbox.ts, trk.trackBox, poses[dIdx]))
            }
        }
        return bpTracks
    }
}
