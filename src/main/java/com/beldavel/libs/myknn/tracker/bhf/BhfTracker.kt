/*
 * Fuses each frame's head, body and face detections into combined tracks that keep their ids from
 * frame to frame. Heads go through one OCSort tracker, faces are paired with the head track boxes,
 * and body detections are paired with heads before a second OCSort tracker updates the bodies.
 * Each combined track is a BhfTrackInfo that links a head track id and a body track id under its
 * own tid. The two trackers, mInfs and mLastTs persist across calls, so frames must arrive with
 * non-decreasing timestamps.
 */
package com.beldavel.libs.myknn.tracker.bhf

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.clamp
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.Face
import com.beldavel.libs.myknn.tracker.common.MatchIndices
import com.beldavel.libs.myknn.tracker.common.TrackBox
import com.beldavel.libs.myknn.tracker.common.TsDet
import com.beldavel.libs.myknn.tracker.ocsort.OCSort
import com.beldavel.libs.myknn.util.BodyMatch
import com.beldavel.libs.myknn.util.IOU
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Infos whose last frame timestamp is more than maxAge before the current frame are dropped at the
 * end of update.
 */
class BhfTracker(
    val maxAge: Long = 3000
) {
    // Logging is disabled; messages are discarded.
    private fun log(msg: String) {}

    companion object {
        /**
         * Estimates a body box from a head box. It widens the box by half a head width on each
         * side, keeps the top and extends the bottom by 4.4 head heights, all clamped to the
         * frame. For example, a head spanning 100..140 by 50..90 becomes 80..160 by 50..266.
         */
        fun predHeadBody(head: Rect2d, meta: CvFrameMeta): Rect2d {
            val hw = head.w
            val hh = head.h
            return Rect2d(
                (head.left - hw * 0.5f).clamp(0f, meta.width.toFloat()),
                head.top,
                (head.right + hw * 0.5f).clamp(0f, meta.width.toFloat()),
                (head.bottom + hh * 4.4f).clamp(0f, meta.height.toFloat()),
            )
        }

        /**
         * Lowers the score given to synthetic detections: scores below 0.1 are kept, any other is
         * scaled by 0.1, so 0.8 becomes 0.08.
         */
        fun toPredScore(score: Float): Float =
            if (score < 0.1f) score else score * 0.1f;
    }

    /**
     * Links a head track id (hid) and a body track id (bid), either of which may be absent, under
     * a combined id. sts is the first frame timestamp and ets the last frame that emitted this
     * track.
     */
    class BhfTrackInfo(val tid: Int, var hid: Int?, var bid: Int?, val sts: Long, var ets: Long)

    val mHeadTracker = OCSort(det_thresh = 0.375f)
    val mBodyTracker = OCSort(det_thresh = 0.45f)

    /**
     * Source of combined track ids; incrementAndGet makes the first id 1.
     */
    val mSeed = AtomicInteger()
    private fun newId(): Int = mSeed.incrementAndGet()

    var mLastTs: Long = 0L

    /**
     * Combined track infos keyed by their tid; entries are created in update and removed there
     * once stale.
     */
    val mInfs = mutableMapOf<Int, BhfTrackInfo>()
    private fun logIf(cond: Boolean, msgFn: () -> String) {
        if (cond) {
            log(msgFn())
        }
    }

    /**
     * Delegates to the synchronized overload, so it takes the same lock.
     */
    fun update(det: BhfDetection): List<BhfTrack> {
        return update(det.meta, det.bodies, det.heads, det.faces)
    }

    /**
     * Calls are serialized because both trackers and mInfs are mutated. A frame older than the
     * last accepted one yields an empty list and changes no state, while an equal timestamp is
     * processed.
     */
    @Synchronized
    fun update(
        meta: CvFrameMeta,
        bodies: List<Detection>,
        heads: List<Detection>,
        faces: List<Face>,
    ): List<BhfTrack> {
        val ts = meta.ts
        if (mLastTs > ts) return listOf()
        mLastTs = ts

        // Reverse indexes built before this frame's changes: despite their names, tid2Hid is keyed
        // by head track id and tid2Bid by body track id.
        val tid2Hid = mutableMapOf<Int, BhfTrackInfo>()
        val tid2Bid = mutableMapOf<Int, BhfTrackInfo>()
        for (em in mInfs) {
            val info = em.value
            info.hid?.let { hid -> tid2Hid[hid] = info }
            info.bid?.let { bid -> tid2Bid[bid] = info }
        }

        val hTBoxes = updateHeads(heads, meta)
        val hfMatchs = BodyMatch.matchHeadFaces(hTBoxes, faces, TrackBox::box, Face::box)
        val hid2Face = mutableMapOf<Int, Face>()
        for (em in hfMatchs.matches) {
            val hId = hTBoxes[em.key].id; // tid
            val fIdx = em.value
            val face = faces[fIdx]
            hid2Face[hId] = face
        }

        // matchBodyHeads may append synthetic body detections to this list, so it has to run
        // before mBodyTracker.update for those boxes to reach the body tracker.
        val bTsDets = bodies.map { det -> TsDet(det, meta) }.toMutableList()
        val bhMatchs = matchBodyHeads(bTsDets, hTBoxes, hid2Face, meta)
        // bboxes is read by body detection index to get the body track id, which may be null.
        val bboxes = mBodyTracker.update(bTsDets)
        val result = mutableListOf<BhfTrack>()
        val occTids = mutableSetOf<Int>()

        for (em in bhMatchs.matches) {
            val matchBIdx = em.key
            val matchHIdx = em.value

            val bid = bboxes[matchBIdx]
            // With no body track available, the body detection's own box is wrapped under id -1.
            val btb = bid?.let { mBodyTracker.getTrack(it)?.trackBox } ?: run {
                if (bid != null) {
                    log("[$ts] matches bIdx: $matchBIdx, bid: $bid has no body track")
                }
                val b = bTsDets[matchBIdx]
                TrackBox(-1, b, b.box, 0, 0)
            }

            val hTb: TrackBox = hTBoxes[matchHIdx]
            val hid = hTb.id
            val face = hid2Face[hid]
            val hInfo = tid2Hid[hid]
            // A known head link wins over a known body link. The body's info is reused only when
            // the head is new and the info's own head is not matched to a body in this frame.
            if (hInfo == null) {
                val bInfo = bid?.let { tid2Bid[bid] }
                    ?.takeIf { b -> bhMatchs.matches.values.none { tid2Hid[hTBoxes[it].id] === b } }
                if (bInfo == null) {
                    val ninf = newId().let { tid ->
                        BhfTrackInfo(tid, hid, bid, ts, ts).also { mInfs[tid] = it }
                    }
                    val nt = BhfTrack(ninf.tid, ts, ninf.sts, btb, hTb, face)
                    result.add(nt)
                    occTids.add(ninf.tid)
                } else {
                    val tid = bInfo.tid
                    bInfo.run {
                        if (this.hid != hid) {
                            logIf(this.hid != null) { "[$ts] body [$bid] update hid: ${this.hid} => $hid" }
                            this.hid = hid
                        }
                        ets = ts
                        val nt = BhfTrack(tid, ts, sts, btb, hTb, face)
                        result.add(nt)
                        occTids.add(tid)
                    }
                }
            } else {
                val tid = hInfo.tid
                hInfo.run {
                    if (bid != null && this.bid != bid) {
                        logIf(this.bid != null) { "[$ts] head [$hid] update bid: ${this.bid} => $bid" }
                        this.bid = bid
                    }
                    ets = ts
                    val nt = BhfTrack(tid, ts, sts, btb, hTb, face)
                    result.add(nt)
                    occTids.add(tid)
                }
            }
        }

        // Head tracks left without a body are emitted only when a face matched them.
        for (utidx in bhMatchs.unmatchTrks) {
            val unHTb = hTBoxes[utidx]
            val unHid = unHTb.id
            val unHvBox = unHTb.box
            val face = hid2Face[unHid] ?: continue

            val hInfo = tid2Hid[unHid]
            val bid = hInfo?.bid
            // The linked body track's box is reused only while its since counter is at most 3.
            // Otherwise a body box is predicted from the head and wrapped under id -2.
            val btb = bid?.let { mBodyTracker.getTrack(bid) }.let { bt ->
                if (hInfo != null && bid != null && bt != null && bt.since <= 3) {
                    bt.trackBox.also { log("[$ts] head [$unHid] predict body [$bid]") }
                } else {
                    null
                }
            } ?: run {
                log("[$ts] head [$unHid] use pred head body")
                val pdb = predHeadBody(unHvBox, meta)
                TrackBox(-2, TsDet(Detection(pdb, 0, 0f, "body"), meta), pdb, 0, 0)
            }
            // An info already emitted in this frame is not reused, so a second combined track is
            // created instead of one tid appearing twice.
            val hInfo2 = hInfo?.takeIf { !occTids.contains(it.tid) }
            if (hInfo2 == null) {
                val ninf = newId().let { tid ->
                    BhfTrackInfo(tid, unHid, null, ts, ts).also { mInfs[tid] = it }
                }
                val nt = BhfTrack(ninf.tid, ts, ninf.sts, btb, unHTb, face)
                result.add(nt)
                occTids.add(ninf.tid)
            } else {
                val tid = hInfo2.tid
                hInfo2.run {
                    ets = ts
                    val nt = BhfTrack(tid, ts, sts, btb, unHTb, face)
                    result.add(nt)
                    occTids.add(tid)
                }
            }
        }

        // Unmatched body detections are emitted without head or face, and only when the body
        // tracker gave them a track.
        for (udidx in bhMatchs.unmatchDets) {
            val bid = bboxes[udidx] ?: continue
            val btb = mBodyTracker.getTrack(bid)?.trackBox ?: continue
            val bInfo = tid2Bid[bid]?.takeIf { !occTids.contains(it.tid) }
            if (bInfo == null) {
                val ninf = newId().let { tid ->
                    BhfTrackInfo(tid, null, bid, ts, ts).also { mInfs[tid] = it }
                }
                val nt = BhfTrack(ninf.tid, ts, ninf.sts, btb, null, null)
                result.add(nt)
                occTids.add(ninf.tid)
            } else {
                val tid = bInfo.tid
                bInfo.run {
                    ets = ts
                    val nt = BhfTrack(tid, ts, sts, btb, null, null)
                    result.add(nt)
                    occTids.add(tid)
                }
            }
        }
        // Prunes stale infos. With maxAge 3000 at ts 10000, an info last seen at 6999 (gap 3001)
        // is removed, while one seen at 7000 is kept.
        val itr = mInfs.iterator()
        while (itr.hasNext()) {
            val em = itr.next()
            val value = em.value
            if (ts - value.ets > maxAge) {
                log("remove tid: ${value.tid}, dt: ${ts - value.ets}")
                itr.remove()
            }
        }
        return result
    }

    /**
     * Runs a head tracking step whose matching can be adjusted before the update is applied, and
     * returns the tracker's track boxes.
     */
    private fun updateHeads(heads: List<Detection>, meta: CvFrameMeta): List<TrackBox> {
        val htDets = heads.map { det -> TsDet(det, meta) }.toMutableList()

        mHeadTracker.predict()
        val indices = mHeadTracker.match(htDets)
        // Sorted map from detection index to track index, changed below before the update is
        // applied.
        val updates = TreeMap<Int, Int>().apply {
            putAll(indices.matches)
        }
        val unDetIdx = mutableListOf<Int>().apply {
            addAll(indices.unmatchDets)
        }
        val unTrkIdx = HashSet<Int>().apply {
            addAll(indices.unmatchTrks)
        }

        if (unTrkIdx.isNotEmpty()) {
            val trkItr = unTrkIdx.iterator()
            while (trkItr.hasNext()) {
                val idx = trkItr.next()
                val t = mHeadTracker.getTrack(idx) ?: continue
                // Only tracks with since at most 1 and age above 3 are rescued; the others stay
                // unmatched.
                if (t.since > 1 || t.age <= 3) continue
                t.box.run {
                    var maxRatio = 0f
                    var maxDetIdx = -1
                    var maxTrkId = -1
                    // Picks the matched detection that holds the largest share of this track's
                    // box. Entries added for earlier rescued tracks are candidates too, because
                    // the same map is iterated.
                    for (em in updates) {
                        val detIdx = em.key
                        val trkId = em.value
                        val g = htDets[detIdx]
                        val ratio = IOU.innerRatio(this, g.box)
                        if (ratio > maxRatio) {
                            maxRatio = ratio
                            maxDetIdx = detIdx
                            maxTrkId = trkId
                        }
                    }
                    // The rescued track gets a synthetic detection with its own box and a reduced
                    // score, appended at the end so existing indices stay valid. If the other
                    // track's box differs enough from the shared detection (IoU below 0.8), that
                    // detection is shrunk to their intersection.
                    if (maxRatio > 0.3) {
                        val g = htDets[maxDetIdx].det
                        val box = TsDet(Detection(this, g.cls, toPredScore(t.last_obs.score), g.label), meta)
                        val nidx = htDets.size
                        htDets.add(box)
                        updates[nidx] = idx
                        trkItr.remove()
                        mHeadTracker.getTrack(maxTrkId)?.run {
                            if (IOU.iou(this.box, g.box) < 0.8) {
                                g.box = this.box.intersect(g.box)
                            }
                        }
                    }
                }
            }
        }
        val finds = MatchIndices(updates, unDetIdx, unTrkIdx.toList())
        mHeadTracker.doUpdate(htDets, finds)
        return mHeadTracker.getTrackBoxes()
    }

    /**
     * Returns matches keyed by body detection index with head track box indices as values. It may
     * append synthetic body detections to bDets.
     */
    private fun matchBodyHeads(
        bDets: MutableList<TsDet>, hTBoxes: List<TrackBox>, hid2Face: Map<Int, Face>, meta: CvFrameMeta,
    ): MatchIndices {
        val detIndices = bDets.indices.toList()
        // Head boxes whose detection score is 0.3 or less are not offered to the body matching.
        val trkIndices = buildList {
            for (idx in hTBoxes.indices) {
                if (hTBoxes[idx].det.score > 0.3) add(idx)
            }
        }
        val indices = BodyMatch.matchBodyHeads(
            bDets, hTBoxes, detIndices, trkIndices, TsDet::box, TrackBox::box
        )
        // Without unmatched heads the matcher's result is returned unchanged.
        if (indices.unmatchTrks.isEmpty()) return indices

        val updates = TreeMap<Int, Int>().apply {
            putAll(indices.matches)
        }
        val unDetIdx = mutableListOf<Int>().apply {
            addAll(indices.unmatchDets)
        }
        val unTrkIdx = HashSet<Int>().apply {
            addAll(indices.unmatchTrks)
        }

        val trkItr = unTrkIdx.iterator()
        while (trkItr.hasNext()) {
            val trkIdx = trkItr.next()
            val t = hTBoxes[trkIdx]
            val hid = t.id
            // Only heads paired with a face get a predicted body.
            hid2Face[hid] ?: continue
            val hDet = t.det
            val predBody = predHeadBody(hDet.box, meta)

            var maxRatio = 0f
            var maxDetIdx = -1
            // Chooses the matched body detection that holds the largest share of the predicted
            // body box.
            for (em in updates) {
                val detIdx = em.key
                val b = bDets[detIdx]
                val ratio = IOU.innerRatio(predBody, b.box)
                if (ratio > maxRatio) {
                    maxRatio = ratio
                    maxDetIdx = detIdx
                }
            }
            if (maxRatio > 0.4f) {
                val g = bDets[maxDetIdx]
                val hb = g.box
                // Caps the predicted body at the chosen body's bottom edge. The synthetic
                // detection is then matched to this head, and its score is lowered by toPredScore.
                if (predBody.bottom > hb.bottom) {
                    predBody.bottom = hb.bottom
                }
                val box = TsDet(Detection(predBody, 0, toPredScore(hDet.score), "body"), meta)
                val nidx = bDets.size
                bDets.add(box)
                updates[nidx] = trkIdx
                trkItr.remove()
            }
        }
        return MatchIndices(updates, unDetIdx, unTrkIdx.toList())
    }
}
