/*
 * Tracks objects across frames by keeping a map of Kalman box trackers keyed by integer ids. On
 * each update, every tracker is predicted forward, and the detections are associated with trackers
 * in up to four passes. Matched trackers then take their detection, unmatched trackers receive
 * null, each leftover detection starts a new tracker, and trackers idle for longer than max_age
 * are removed. The result maps each detection index to its track id.
 */
package com.beldavel.libs.myknn.tracker.ocsort

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.tracker.common.MatchIndices
import com.beldavel.libs.myknn.tracker.common.TrackBox
import com.beldavel.libs.myknn.tracker.common.TsDet
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicInteger

class OCSort(
    val det_thresh: Float = 0.4F, // detection confidence threshold
    val max_age: Int = 70, // max allowed age to keep track id
    val min_hits: Int = 3, // number of times of the object has hit before being considered as a tracked object
    val iou_thresh: Float = 0.375F, // iou threshold for associating detection and tracks
    val delta_t: Int = 3, // the time steps that are used to compute the velocity
    asso_fn: String = "diou", // association distance function
    val inertia: Float = 0.2F, // velocity direction consistency cost weight,
    val use_byte: Boolean = true, // whether to use ByteTrack or not
) {
    /**
     * Incremented once per predict call.
     */
    var mAge = 0
    val mAssoFunc: (Rect2d, Rect2d) -> Float = Association.getAssoFunc(asso_fn)
    val mTrackers = mutableMapOf<Int, KalmanBoxTracker>()
    val mSeed = AtomicInteger()

    /**
     * Updates the state vector with observed bbox.
     */
    @Synchronized
    fun update(dets: List<TsDet>): Map<Int, Int> {
        predict()
        val matchIndices = match(dets)
        return doUpdate(dets, matchIndices)
    }

    @Synchronized
    fun predict() {
        mAge++
        for (item in mTrackers.entries) {
            item.value.predict()
        }
    }

    fun match(dets: List<TsDet>): MatchIndices {
        val trackers = mTrackers

        val matches = TreeMap<Int, Int>() // to keep output order
        val indices_high: MutableList<Int> = mutableListOf<Int>()
        val indices_low: MutableList<Int> = mutableListOf<Int>()
        for ((i, det) in dets.withIndex()) {
            // Detections scoring at or above det_thresh are high; those above 0.1 but below
            // det_thresh are low; detections at or below 0.1 are never matched and never start a
            // tracker.
            if (det.score >= det_thresh) {
                indices_high.add(i)
            } else if (det.score > 0.1) {
                indices_low.add(i)
            }
        }

        // Split trackers into confirmed recent tracks and the rest.
        val tracks_high_confidence = mutableListOf<Int>()
        val tracks_low_confidence = mutableListOf<Int>()
        for ((trk_id, tracker) in trackers) {
            // Every tracker lands in exactly one list, because the else branch is reached only
            // when hits >= min_hits. With min_hits 3, a tracker with hits 5 and since 2 is
            // high-confidence, and one with hits 5 and since 30 is low-confidence.
            if (tracker.hits < min_hits || tracker.since >= 30) {
                tracks_low_confidence.add(trk_id)
            } else if (tracker.hits >= min_hits || tracker.since < 30) {
                tracks_high_confidence.add(trk_id)
            }
        }
        val (matches2, unmatch_dets, unmatch_trks) = Association.associate(
            dets, trackers, indices_high, tracks_high_confidence,
            iou_thresh, mAssoFunc
        )
        // Only high detections left unmatched by the first pass are tried against the
        // low-confidence tracks. The tracks left unmatched by the first pass rejoin the others at
        // the next steps.
        val (matches3, unmatch_dets2, unmatch_trks2) = Association.associate(
            dets, trackers, unmatch_dets, tracks_low_confidence,
            iou_thresh, mAssoFunc
        )
        matches.putAll(matches2)
        matches.putAll(matches3)
        var vec_unmatch_dets = unmatch_dets2
        var vec_unmatch_trks = mutableListOf<Int>()
        vec_unmatch_trks.addAll(unmatch_trks)
        vec_unmatch_trks.addAll(unmatch_trks2)

        // match low-score detections against the remaining tracks
        if (use_byte && indices_low.isNotEmpty() && vec_unmatch_trks.isNotEmpty()) {
            // Low-score detections left unmatched here are dropped, because vec_unmatch_dets is
            // not replaced, so they never create trackers.
            val (matches4, unmatch_dets4, unmatch_trks4) = Association.associate_common(
                dets, trackers, indices_low, vec_unmatch_trks,
                iou_thresh, mAssoFunc, false
            )
            matches.putAll(matches4)
            vec_unmatch_trks = unmatch_trks4.toMutableList()
        }

        // match the remaining detections against the remaining tracks
        if (vec_unmatch_dets.isNotEmpty() && vec_unmatch_trks.isNotEmpty()) {
            val (matches5, unmatch_dets5, unmatch_trks5) = Association.associate_common(
                dets, trackers, vec_unmatch_dets, vec_unmatch_trks,
                iou_thresh, mAssoFunc, true
            )
            matches.putAll(matches5)
            vec_unmatch_dets = unmatch_dets5
            vec_unmatch_trks = unmatch_trks5.toMutableList()
        }

        // Because matches is a TreeMap keyed by detection index, it iterates in ascending
        // detection order.
        return MatchIndices(matches, vec_unmatch_dets, vec_unmatch_trks)
    }

    @Synchronized
    fun doUpdate(dets: List<TsDet>, mat: MatchIndices): Map<Int, Int> {
        //-- connect/create trackers/tracks
        val indexToTid = mutableMapOf<Int, Int>()
        val trackers = mTrackers
        for (entry in mat.matches.iterator()) {
            val det_idx = entry.key
            val trk_id = entry.value
            val tracker = trackers[trk_id]
            tracker?.update(dets[det_idx])

            indexToTid[det_idx] = trk_id
        }

        for (trk_idx in mat.unmatchTrks) {
            // A tracker with no detection this frame receives null.
            trackers[trk_idx]?.update(null)
        }

        for (det_idx in mat.unmatchDets) {
            val tid = newId()
            // Each remaining detection gets a fresh id and its own tracker.
            val tracker = KalmanBoxTracker(tid, dets[det_idx], delta_t)
            trackers[tid] = tracker

            indexToTid[det_idx] = tid
        }

        //-- remove
        val iter = trackers.entries.iterator()
        while (iter.hasNext()) {
            val trk = iter.next()
            // Removal happens only once since exceeds max_age: with max_age 70, a tracker is kept
            // at since 70 and removed at 71.
            if (trk.value.since > max_age) {
                iter.remove()
            }
        }
        //-- end remove

        return indexToTid
    }

    fun newId(): Int {
        // Ids start at 1, only increase, and are never reused within one instance.
        return mSeed.incrementAndGet()
    }

    fun getTrack(id: Int): KalmanBoxTracker? {
        return mTrackers[id]
    }

    @Synchronized
    fun getTrackBoxes(): List<TrackBox> {
        // Only trackers whose since is 0 are reported.
        return mTrackers.values.filter { it.since == 0 }.map {
            it.trackBox
        }
    }
}
