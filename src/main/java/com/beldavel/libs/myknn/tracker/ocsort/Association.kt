/*
 * Matches detections to Kalman box trackers by box overlap. A scoring function (IoU or DIoU) fills
 * a detection-by-track score matrix, and a Kuhn-Munkres assignment on it, filtered by a threshold,
 * yields a MatchIndices of pairs and leftovers. associate_common does this in one pass and can
 * score against each tracker's last observation; associate first accepts unique one-to-one
 * overlaps and sends only the rest to the assignment.
 */
package com.beldavel.libs.myknn.tracker.ocsort

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.tracker.common.MatchIndices
import com.beldavel.libs.myknn.tracker.common.TsDet
import com.beldavel.libs.myknn.util.IOU
import com.beldavel.libs.myknn.util.lap.KuhnMunkres
import org.ejml.data.FMatrixRMaj
import org.ejml.dense.row.CommonOps_FDRM
import java.util.TreeMap
import java.util.TreeSet

object Association {
    val sIou: (Rect2d, Rect2d) -> Float = { box1, box2 -> IOU.iou(box1, box2) }
    val sDiou: (Rect2d, Rect2d) -> Float = { box1, box2 -> IOU.diou(box1, box2, true) }

    /**
     * Any name other than "iou" selects sDiou.
     */
    fun getAssoFunc(name: String) = if (name == "iou") {
        sIou
    } else {
        sDiou
    }

    /**
     * Row i scores detections[detIndices[i]] and column j scores trackers[trkIndices[j]]; each
     * trkIndices entry must be a key of trackers or the !! throws, and either list empty gives a
     * 0x0 matrix.
     */
    fun iou_batch(
        detections: List<TsDet>, trackers: Map<Int, KalmanBoxTracker>,
        detIndices: List<Int>, trkIndices: List<Int>,
        asso_func: (Rect2d, Rect2d) -> Float, use_obs: Boolean = false
    ): FMatrixRMaj {
        if (detIndices.isNotEmpty() && trkIndices.isNotEmpty()) {
            val detN = detIndices.size
            val trkN = trkIndices.size

            val ret = FMatrixRMaj(detN, trkN)
            for (dIdx in 0 until detN) {
                val det = detections[detIndices[dIdx]]
                for (tIdx in 0 until trkN) {
                    val trk = trackers[trkIndices[tIdx]]!!
                    // use_obs scores against the tracker's last observed box instead of its box
                    // property.
                    val trkBbox = if (use_obs) {
                        trk.last_obs.box
                    } else {
                        trk.box
                    }
                    val score = asso_func(det.box, trkBbox)
                    ret.set(dIdx, tIdx, score)
                }
            }
            return ret
        }
        return FMatrixRMaj(0, 0)
    }

    /**
     * Indices in and out are positions in detections and keys in trackers, not matrix positions;
     * matches maps detection index to tracker key.
     */
    fun associate_common(
        detections: List<TsDet>, trackers: Map<Int, KalmanBoxTracker>,
        detIndices: List<Int>, trkIndices: List<Int>,
        iou_thresh: Float,
        asso_func: (Rect2d, Rect2d) -> Float, use_obs: Boolean = false
    ): MatchIndices {
        if (detIndices.isNotEmpty() && trkIndices.isNotEmpty()) {
            val matches = TreeMap<Int, Int>()
            val iou_matrix = iou_batch(detections, trackers, detIndices, trkIndices, asso_func, use_obs)
            // Skips the solver when no score beats the threshold, since every pair would be
            // discarded.
            if (CommonOps_FDRM.elementMax(iou_matrix) > iou_thresh) {
                // Solver pairs are matrix row/column positions and pairs below iou_thresh are
                // dropped; e.g. thresh 0.3 with scores [[0.8,0.1],[0.2,0.05]] pairs (0,0) and
                // (1,1), 0.05 fails, so only row 0 matches column 0.
                KuhnMunkres.linearSumAssignment(iou_matrix, maximize = true).forEach { (dIdx, tIdx) ->
                    if (iou_matrix.get(dIdx, tIdx) >= iou_thresh) {
                        matches[detIndices[dIdx]] = trkIndices[tIdx]
                    }
                }
            }
            return MatchIndices.of(detIndices, trkIndices, matches)
        }
        // With no detections or no tracks, all given indices come back unmatched.
        return MatchIndices(emptyMap(), detIndices, trkIndices)
    }

    // Associate detections to trackers
    fun associate(
        detections: List<TsDet>, trackers: Map<Int, KalmanBoxTracker>,
        detIndices: List<Int>, trkIndices: List<Int>,
        iou_thresh: Float,
        asso_func: (Rect2d, Rect2d) -> Float
    ): MatchIndices {
        if (detIndices.isNotEmpty() && trkIndices.isNotEmpty()) {
            val detN = detIndices.size
            val trkN = trkIndices.size

            // Counts, per detection and per track position, how many partners score above
            // iou_thresh.
            val detMatched = IntArray(detN) { 0 }
            val trkMatched = IntArray(trkN) { 0 }
            val matches = mutableMapOf<Int, Int>()
            // Here dIdx is the local position and detIdx is the index into detections.
            for ((dIdx, detIdx) in detIndices.mapIndexed { ix, e -> ix to e }) {
                val det = detections[detIdx]
                for ((trkLocal, trkIdx) in trkIndices.mapIndexed { ix, e -> ix to e }) {
                    val trk = trackers[trkIdx]!!
                    val score = asso_func(det.box, trk.box)
                    // When a detection has several candidates, matches keeps only the last, which
                    // is harmless because such detections are never taken as exclusive.
                    if (score > iou_thresh) {
                        detMatched[dIdx]++
                        trkMatched[trkLocal]++
                        matches[dIdx] = trkLocal // Record the Local Index temporarily
                    }
                }
            }

            // finalMatches maps detection index to tracker key; the TreeSets keep leftovers sorted
            // and allow removal by value.
            val finalMatches = mutableMapOf<Int, Int>()
            // Exclusive matches
            val unmatchedDets = TreeSet(detIndices)
            val unmatchedTrks = TreeSet(trkIndices)
            for ((dIdx, _) in detIndices.mapIndexed { ix, e -> ix to e }) {
                // A pair is taken directly only when both sides have exactly one candidate, and
                // the && ensures matches[dIdx] exists for the !!; e.g. A overlaps only X but B
                // overlaps X and Y, so X counts 2 and all four go to the second stage.
                if (detMatched[dIdx] == 1 && trkMatched[matches[dIdx]!!] == 1) {
                    val detIdx = detIndices[dIdx]
                    val trkIdx = trkIndices[matches[dIdx]!!]
                    finalMatches[detIdx] = trkIdx
                    unmatchedDets.remove(detIdx)
                    unmatchedTrks.remove(trkIdx)
                }
            }

            /*
            # For remaining matched of det/trk, we match them using "iou_max_algorithm"
            # There are few cases:
            # 1. One det matches multiple trks, the best one is match.
            # 2. N dets match to M trks, ..., vice versa
            */
            if (unmatchedDets.isNotEmpty() && unmatchedTrks.isNotEmpty()) {
                val ddIndices = unmatchedDets.toList()
                val ttIndices = unmatchedTrks.toList()
                val detN2 = ddIndices.size
                val trkN2 = ttIndices.size

                // match between remaining
                val iou_matrix = FMatrixRMaj(detN2, trkN2)
                // Rescores every leftover pair, including ones with no candidate, then applies the
                // same threshold-and-assignment step as associate_common.
                for (dIdx in 0 until detN2) {
                    val det = detections[ddIndices[dIdx]]
                    for (tIdx in 0 until trkN2) {
                        val trk = trackers[ttIndices[tIdx]]!!
                        val score = asso_func(det.box, trk.box)
                        iou_matrix.set(dIdx, tIdx, score)
                    }
                }
                if (CommonOps_FDRM.elementMax(iou_matrix) > iou_thresh) {
                    KuhnMunkres.linearSumAssignment(iou_matrix, maximize = true).forEach { (dIdx, tIdx) ->
                        if (iou_matrix.get(dIdx, tIdx) >= iou_thresh) {
                            val detIdx = ddIndices[dIdx]
                            val trkIdx = ttIndices[tIdx]
                            finalMatches[detIdx] = trkIdx
                            unmatchedDets.remove(detIdx)
                            unmatchedTrks.remove(trkIdx)
                        }
                    }
                }
            }

            // Leftover lists come out in ascending index order.
            return MatchIndices(finalMatches, unmatchedDets.toList(), unmatchedTrks.toList())
        }
        return MatchIndices(emptyMap(), detIndices, trkIndices)
    }
}
