/*
 * Runs per-frame vision for a set of areas. One pose pass covers the whole RGB frame, and each
 * area gets at most one pose. Hand crops around that pose's hands that overlap the area's board
 * are detected in parallel through the pooled hand detector, then merged per area. For active
 * areas, the hands are projected through the area's mapping, and the area measures distance and
 * detects motion. `start` only starts areas once every requested area has a detected board and a
 * mapping. `mBoxes` is the shared list of areas, swapped whole by `setBoxes`; `mLastTs` is written
 * by `process` and reused by `finish` for the final results.
 */
package com.beldavel.libs.myknn.sar

import android.content.Context
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.myknn.model.BodyPart
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.YOLOPose
import com.beldavel.libs.myknn.rknn.RkJniPool
import com.beldavel.libs.myknn.rknn.RkYOLOv5Jni
import com.beldavel.libs.myknn.rknn.RkYOLOv8PoseJni
import com.beldavel.libs.myknn.util.IOU
import com.beldavel.libs.myknn.util.Pose17Crops
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 多个区域的姿态、手部、板子检测与运动检测流程.
 */
class SarFlow(
    val context: Context,

    /**
     * 17 关键点姿态识别器
     */
    val poseJni: RkYOLOv8PoseJni,

    /**
     * 手部识别器, 池化
     */
    val handPool: RkJniPool<RkYOLOv5Jni>,

    /**
     * 板子识别器
     */
    val boardJni: RkYOLOv5Jni,

    /**
     * 记录模块的图片的路径, 由外部指定
     */
    val pathProvider: SarImgPathProvider,

    /**
     * 是否保存调试图片
     */
    var debugImg: Boolean = false,

) : AutoCloseable {

    /**
     * Written by `process` on every non-empty frame and read by `finish` as the timestamp of final
     * results; stays 0 if no frame was processed.
     */
    var mLastTs = 0L // 最近一次处理的帧的 frame.ts

    /**
     * The current areas. `process` and `finish` read this reference once, so each call works on
     * the list that was set when it began.
     */
    var mBoxes: List<SarBoxFlow> = emptyList()

    /**
     * 替换全部区域, 旧的区域会被关闭
     */
    @Synchronized
    fun setBoxes(boxes: List<SarBoxFlow>) {

        // 关闭以前的选中的区域
        mBoxes.forEach { IOUtils.closeQuietly(it) }

        // 设置为新的选中的区域.
        mBoxes = boxes
    }

    /**
     * 开启指定编号的流程运动. [bids] 为空时开启所有区域.
     */
    suspend fun start(frame: CvFrame, bids: Set<Int>? = null) {
        // 真正需要开启运动的区域
        val areas: MutableList<SarBoxFlow>
        // A null or empty id set selects every area; otherwise each id must exist, and an unknown
        // id throws before any board detection runs.
        if (bids.isNullOrEmpty()) areas = mBoxes.toMutableList()
        else areas = bids.map { bid ->
            // 未设置的区域不能开始查找
            mBoxes.firstOrNull { bid == it.bid }
                ?: throw IllegalArgumentException("${bid}号区域不存在")
        }.toMutableList()
        // Sorting by bid makes both the start order and the missing-board message follow bid
        // order; ids {3, 1} are handled as 1, then 3.
        if (areas.size > 1) areas.sortBy { it.bid }

        // 在每个区域内查找距离区域底边中点最近的板子.
        val boardMap = detectBoards(frame, areas)

        // 必须所有要开始检测运动的区域都有检测到板子, 才会发送启动命令.
        val missB = areas.map { it.bid }.filter { boardMap[it] == null }
        // All-or-nothing for boards: if any requested area has no matched board, nothing is
        // started.
        if (missB.isNotEmpty()) throw IllegalStateException(
            "${missB.joinToString()} 号区域未检测到板子"
        )

        // 开始运动检测
        areas.forEach { area ->
            val bid = area.bid
            // An area without a mapping throws here, and the frame for `start` carries an empty
            // hand list.
            val mapping = area.mMapping ?: throw IllegalStateException(
                "$bid 号区域未检测到定位信息"
            )
            area.start(
                SarBoxFlow.toSarFrame(frame, bid, mapping, emptyList())
            )
        }
    }

    /**
     * 结束指定编号的流程运动
     */
    fun stop(bids: Set<Int>) {
        // Unlike `start`, an empty set is rejected here rather than meaning all areas.
        if (bids.isEmpty()) throw IllegalArgumentException("请设置要开启运动的区域")
        // All ids are resolved before any `stop` call, so an unknown id throws without stopping
        // any area.
        val areas = bids.map { bid ->
            // 未设置的区域不能结束
            mBoxes.firstOrNull { bid == it.bid }
                ?: throw IllegalArgumentException("${bid}号区域不存在")
        }.toMutableList()
        areas.forEach { it.stop() }
    }

    /**
     * 处理一帧, 返回每个区域的检测结果.
     */
    suspend fun process(frame: CvFrame): List<SarBoxResult> {
        // Takes the list once; with no areas, the frame is not read and `mLastTs` keeps its old
        // value.
        val areas = mBoxes
        if (areas.isEmpty()) return emptyList()

        val ts = frame.ts()
        // Recorded before any detection, so `finish` sees this frame's timestamp even if detection
        // below throws.
        mLastTs = ts
        // Every area with a pose and mapping gets hand detection, whether active or not.
        val rgb = frame.rgb()

        // 17 关键点姿态检测
        val poseMap = detectPoses(rgb, areas)

        // 手部检测
        val handMap = detectHands(rgb, areas, poseMap)

        // One coroutine per area, awaited in list order, so the results follow the order of
        // `mBoxes`.
        return coroutineScope {
            areas.map { area: SarBoxFlow ->
                async {
                    val bid = area.bid
                    val pose = poseMap[bid]
                    val hands = handMap[bid] ?: emptyList()
                    val msgs = ArrayList<String>()

                    // 未启动移动检测的区域, 只返回姿态和手部检测数据.
                    if (!area.active) return@async SarBoxResult(bid, ts, pose, null, null, hands, msgs)

                    // 投影坐标数据
                    val mapping = area.mMapping!!
                    // Hands are mapped into the mapping's destination space; hands with all four
                    // corners outside it are dropped.
                    val handQuads = toHandQuads(hands, mapping)
                    val sarFrame = SarBoxFlow.toSarFrame(frame, area.bid, mapping, handQuads)

                    var motion: SarMotion? = null
                    var distance: SarDistance? = null
                    try {
                        // 距离估计
                        distance = area.measure(sarFrame)

                        // 运动检测
                        motion = area.process(sarFrame, distance, msgs)
                    } catch (e: Throwable) {
                        // If `process` throws, `motion` stays null; `distance` is also cleared
                        // even when `measure` had succeeded. The error text goes to this area's
                        // messages instead of failing the other areas.
                        distance = null
                        msgs.add("[$bid] detect motion error: ${e.message}")
                    } finally {
                        // Released on both the success and the failure path, after `measure` and
                        // `process` have used it.
                        sarFrame.release()
                    }

                    // Null when there is no motion or no last peak; otherwise the peak may or may
                    // not carry images, depending on timing.
                    val peak = toSarPeak(ts, motion, area)

                    SarBoxResult(bid, ts, pose, distance, peak, hands, msgs)
                }
            }.map { it.await() }
        }
    }

    /**
     * 目标检测关键点, 使用 [poseJni], 并把姿态分配到各区域.
     */
    private suspend fun detectPoses(
        rgb: CvImg, areas: List<SarBoxFlow>,
    ): Map<Int, YOLOPose> = withContext(Dispatchers.Default) {
        // Single forward pass over the full frame; the detected poses are then split among the
        // areas by `assignPoses`.
        val poses: List<YOLOPose> = poseJni.forward(rgb)
        assignPoses(poses, areas)
    }

    /**
     * 手部识别, 使用 [handPool]. 这个方法为每个手部裁剪区域异步识别人手.
     */
    private suspend fun detectHands(
        rgb: CvImg,
        areas: List<SarBoxFlow>,
        poseMap: Map<Int, YOLOPose>,
    ): Map<Int, List<Detection>> = withContext(Dispatchers.Default) {

        val hcs: MutableList<Rect2d> = mutableListOf() // hand crops
        // Key is the crop's index in `hcs`; it is taken as `hcs.size` just before `add`, so the
        // index and the list position always agree.
        val hcBidIndices: MutableMap<Int, Int> = mutableMapOf() // hand crops box ids

        areas.forEach { area ->
            val bid = area.bid
            val mapping = area.mMapping
            val pose = poseMap[bid]

            if (pose != null && mapping != null) {
                // Crops are computed from the pose keypoints within the image size; areas lacking
                // a pose or a mapping contribute no crops.
                val crops = Pose17Crops.getHandCrops(pose.pose, rgb.w, rgb.h)
                // 需要从区域中识别出来的手才是有用的
                val board = mapping.srcBoard
                // A crop is kept only when `IOU.innerRatio` of the board and the crop exceeds 0.1,
                // so crops barely touching the board are not sent to the hand detector.
                crops.forEach { hand ->
                    if (IOU.innerRatio(board, hand) > 0.1f) {
                        // 记下手部所在的区域的编号
                        hcBidIndices[hcs.size] = bid
                        hcs.add(hand)
                    }
                }
            }
        }

        // Each crop is detected concurrently; results are awaited in crop order, and the area id
        // travels with each result for merging.
        val deferred = hcs.mapIndexed { index, hc ->
            async {
                // 手部所在的区域的编号
                val bid = hcBidIndices[index]!!
                // Pair<Int, List<Detection>>
                bid to detectHands(rgb, hc, handPool)
            }
        }

        // List<Pair<Int, List<Detection>>>
        val allHands = deferred.map { it.await() }

        // Map<Int, List<Detection>>
        mergeBoxHands(allHands)
    }

    /**
     * 板子识别, 使用 [boardJni]. 这个方法异步识别板子.
     * @return (bid, board)
     */
    private suspend fun detectBoards(frame: CvFrame, areas: List<SarBoxFlow>) = withContext(Dispatchers.Default) {
        // 识别出来的有效板子
        val validBoards: List<SarBoard> = toSarBoards(frame, boardJni.forward(frame.rgb()), areas)
        // `match` yields at most one board per area, so each bid appears once in this map; areas
        // without a board have no entry.
        val map: MutableMap<Int, SarBoard> = mutableMapOf()
        validBoards.forEach { map[it.bid] = it }
        map
    }

    // ............................................................................................ helper
    private fun toSarBoards(
        frame: CvFrame,
        dets: List<Detection>,
        areas: List<SarBoxFlow>,
    ): List<SarBoard> = match(dets, areas).map { (bid, rect) ->
        SarBoard(bid, rect, frame.ts(), -1, -1f)
    }

    /**
     * 结束所有活动区域的流程, 返回各区域的最终结果.
     */
    suspend fun finish(): List<SarBoxResult> {
        // Only active areas get a final result; inactive ones are left out of the returned list.
        val areas = mBoxes.filter { it.active }
        return coroutineScope { areas.map { area ->
            async {
                // No new frame is available, so the final result reuses the timestamp of the last
                // processed frame.
                val ts = mLastTs
                val bid = area.bid
                val motion = area.finish()
                val peak = toSarPeak(ts, motion, area)
                // Final results carry only the peak; pose, distance, hands and messages are empty.
                SarBoxResult(bid, ts, null, null, peak, emptyList(), emptyList())
            }
        }.map { it.await() } }
    }

    /**
     * Example: with the peak reached at ts 1000, a frame at 1600 (600 > 500) fills the images,
     * while a frame at 1400 on an unfinished motion still returns a peak with an empty
     * `SarPeakImages`.
     */
    internal suspend fun toSarPeak(ts: Long, motion: SarMotion?, area: SarBoxFlow): SarPeak? {
        if (motion == null) return null

        val lp = motion.lastPeak ?: return null
        val reach = lp.reach

        val images = SarPeakImages()
        // 运动已结束, 或距离峰值已超过 500ms 时才生成图片
        if (motion.finished || ts - reach.ts > 500L) {
            area.getImages(images, reach, motion, pathProvider, context, debugImg)
        }
        return SarPeak(
            motion.bid, motion.bgTs, motion.motTs,
            lp.enter.ts, reach.ts, lp.leave.ts,
            lp.dist, images, motion.mCur,
        )
    }

    /**
     * Only the areas are closed, each quietly; the pose, hand and board detectors are not closed
     * here.
     */
    override fun close() {
        mBoxes.forEach { IOUtils.closeQuietly(it) }
    }

    companion object {
        const val TAG = "SarFlow"

        /**
         * For each area, keeps detections whose box centre lies inside the crop and picks the one
         * whose bottom-centre is nearest the crop's bottom-centre; distances 40 and 15 select the
         * 15 one. An area with no such detection gets no match, and one detection may match
         * several overlapping areas.
         */
        fun match(dets: List<Detection>, areas: List<SarBoxFlow>): List<SarBoxMatch> {
            val r: MutableList<SarBoxMatch> = mutableListOf()
            areas.forEach { area ->
                val crop = area.crop
                val detsInArea = dets.filter { crop.contains(it.box.center()) }
                if (detsInArea.isNotEmpty()) {
                    val bc = crop.bc()
                    val b1 = detsInArea.sortedBy { it.box.bc().distanceTo(bc) }[0]
                    // 选取底边中点与区域底边中点距离最短的那个
                    r.add(SarBoxMatch(area.bid, b1.box))
                }
            }
            return r
        }

        private fun assignPoses(poses: List<YOLOPose>, areas: List<SarBoxFlow>): Map<Int, YOLOPose> {
            val r: MutableMap<Int, YOLOPose> = mutableMapOf()
            areas.forEach { area ->
                val crop = area.crop
                // A pose belongs to an area when over half of it, by `IOU.innerRatio`, lies in the
                // crop; with none, the area gets no entry.
                val posesInArea = poses.filter { IOU.innerRatio(it.det.box, crop) > 0.5f }
                if (posesInArea.size == 1) r[area.bid] = posesInArea[0]
                if (posesInArea.size > 1) {
                    // With several candidates, the pose whose hip midpoint is closest to the
                    // crop's bottom-centre wins.
                    val sorted = posesInArea.sortedBy {
                        val p2 = it.pose.mid2d(BodyPart.LEFT_HIP, BodyPart.RIGHT_HIP)
                        p2.distanceTo(crop.bc())
                    }
                    r[area.bid] = sorted[0]
                }
            }
            return r
        }

        /**
         * 在指定裁剪区域内识别手部, 从 [handPool] 借用识别器.
         */
        internal suspend fun detectHands(
            rgb: CvImg,
            crop: Rect2d,
            handPool: RkJniPool<RkYOLOv5Jni>,
        ): List<Detection> = withContext(Dispatchers.Default) {
            // The crop is letterboxed to 224×224 for the hand model; `crp` is kept so that boxes
            // can be reverted to full-image coordinates.
            val crp: CropResizePad = ResizeOption.letterbox(224, 224, crop = crop)
                .toCropResizePad(rgb.w, rgb.h)
            val img: CvImg = MykCvJni.cropResizePad(rgb, crp)
            img.use {
                // If the pool returns no detector, the crop yields no hands instead of waiting or
                // failing.
                val jni = handPool.acquire()
                if (jni != null) {
                    try {
                        jni.forward(it).map { d ->
                            // 坐标还原到原图
                            Detection(d.box.revert(crp), 3, d.score, d.label)
                        }
                    } catch (e: Throwable) {
                        // A detector error turns into an empty result, and `finally` returns the
                        // detector to the pool on both paths.
                        emptyList()
                    } finally {
                        handPool.release(jni)
                    }
                } else emptyList()
            }
        }

        /**
         * Deduplicates hands per area across crops, since the crops of one pose can overlap and
         * report the same hand twice.
         */
        internal fun mergeBoxHands(allHands: List<Pair<Int, List<Detection>>>): Map<Int, List<Detection>> {
            val map: MutableMap<Int, MutableList<Detection>> = mutableMapOf()
            allHands.forEach { p: Pair<Int, List<Detection>> ->
                val bid = p.first
                val hands = p.second
                // A new list is created the first time a bid is seen and written back at the end,
                // so later pairs with the same bid extend it.
                val total = map[bid] ?: ArrayList()
                hands.forEach { b1 ->
                    val bx1 = b1.box

                    // 先假设是第一次添加
                    var isNewHand = true

                    // 同一区域手掌去重
                    for (b2 in total) {
                        val bx2 = b2.box
                        // The smaller box is always passed first, so the ratio measures how much
                        // of the smaller box lies inside the larger one.
                        val r: Float = if (bx1.area() < bx2.area()) IOU.innerRatio(
                            bx1,
                            bx2
                        )
                        else IOU.innerRatio(bx2, bx1)
                        // Above 0.8, the existing detection's box is widened in place to cover
                        // both, and only the first such match absorbs the new box.
                        if (r > 0.8f) {
                            // 扩展已有的框以包含当前框
                            b2.box = bx2.expandToInclude(bx1)
                            // 当前这个不是新的了
                            isNewHand = false
                            break
                        }
                    }

                    // 这个一个新手
                    if (isNewHand) total.add(b1)
                }
                map[bid] = total
            }
            return map
        }

        /**
         * 将手部识别的结果映射到板子上. 通过 [SarMapping] 中的变换矩阵变换手部框的四个角,
         * 得到 [Quad2d]; 四个角都不在目标范围内的手会被排除.
         */
        internal fun toHandQuads(hands: List<Detection>?, m: SarMapping): List<Quad2d> {

            // Null or empty input gives an empty list without touching the transform.
            if (hands.isNullOrEmpty()) return emptyList()

            val r: MutableList<Quad2d> = ArrayList()
            val t = m.transform

            hands.forEach { hand ->
                val hb = hand.box
                val hbTl = t.mapPoint2d(hb.tl()); val hbTr = t.mapPoint2d(hb.tr())
                val hbBr = t.mapPoint2d(hb.br()); val hbBl = t.mapPoint2d(hb.bl())
                // A hand is kept if at least one projected corner lands inside the destination
                // rectangle.
                if (!inDstBound(hbTl, m) && !inDstBound(hbTr, m) &&
                    !inDstBound(hbBr, m) && !inDstBound(hbBl, m)) {
                    return@forEach
                }

                r.add(Quad2d.fromPoints(hbTl, hbTr, hbBr, hbBl))
            }
            return r
        }

        /**
         * Half-open bounds: x equal to `dstW` or y equal to `dstH` counts as outside.
         */
        private fun inDstBound(pt: Point2d, m: SarMapping): Boolean =
            0f <= pt.x && pt.x < m.dstW && 0f <= pt.y && pt.y < m.dstH
    }
}
