/*
 * Pairs a detection with its pose keypoints and turns packed native output into such pairs.
 * parseFloats splits the array into per-person records, amend can stretch a box down to reach the
 * ankles, and nms then drops overlapping entries with lower scores.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.myknn.model.BodyPart.*
import com.beldavel.libs.myknn.util.IOU
import kotlin.math.max

class YOLOPose(
    val det: Detection,
    val pose: KeyPoints,
) {
    companion object {
        /**
         *
         * 解析Pose输出. 有错误检查
         * 单维度浮点数组, 结构:
         * [
         *   cnt, num,
         *   [6 个检测值, [kp_x_i, kp_y_i, kp_score_i](i < num)](j < cnt)
         * ]
         */
        fun parseFloats(raw: FloatArray, labels:List<String>): List<YOLOPose>  {
            return parseFloats(raw, LabelsMapper(labels))
        }

        /**
         *
         * 解析Pose输出.
         */
        fun parseFloats(raw: FloatArray, labelFn:(cls: Int) -> String): List<YOLOPose>  {
            // Empty input yields an empty list. After the 2-float header, each record is
            // Detection.kFloats plus num*3 floats. With cnt 2 and num 17, the array must be 2 +
            // 2*(kFloats+51) long or it throws.
            return if (raw.isEmpty()) {
                emptyList()
            } else {
                val cnt = raw[0].toInt()
                val num = raw[1].toInt()
                val len = Detection.kFloats + num * 3
                if (raw.size == len * cnt + 2) {
                    val posList = mutableListOf<YOLOPose>()
                    for (idx in 0 until cnt) {
                        val begin = 2 + idx * len
                        val det = Detection.parseSingle(raw, begin, labelFn)
                        // Keypoints start right after the detection floats of the same record.
                        val points = KeyPoints.parseSingle(raw, Detection.kFloats + begin, num)
                        posList.add(YOLOPose(det, points))
                    }
                    posList
                } else {
                    throw IllegalArgumentException("invalid YOLOPose float array size: ${raw.size}, cnt: $cnt, num: $num")
                }
            }
        }

        fun amend(list: List<YOLOPose>, thresh: Float = 0.5f): List<YOLOPose>  {
            var cnt = 0
            list.forEach { pd ->
                val pose = pd.pose
                if (!pose.isEmpty()) {
                    val box = pd.det.box
                    val pntL = pose.point2d(LEFT_ANKLE)
                    val pntR = pose.point2d(RIGHT_ANKLE)
                    val botY = max(pntL.y, pntR.y)
                    // If the lower ankle lies more than 10% of the box height past the top, the
                    // box bottom moves to that ankle. For example, top 100, h 200 and ankle y 330
                    // give a ratio of 1.15. Boxes are edited in place, so the caller's detections
                    // change too.
                    val ratio = (botY - box.top) / box.h;
                    if (ratio > 1.1f) {
                        box.bottom = botY
                        cnt++
                    }
                }
            }
            // Stretched boxes may now overlap others, so NMS runs only when at least one box was
            // changed.
            return if (cnt > 0) {
                nms(list, thresh)
            } else list
        }

        /**
         * NMS 剔除冗余识别.
         * 剩余的权重大的排在前面.
         */
        fun nms(list: List<YOLOPose>, thresh: Float = 0.5f): List<YOLOPose>  {
            if (list.isEmpty()) return list
            // sortedByDescending is stable, so equal scores keep their input order. Each surviving
            // box then suppresses every later box whose IoU is strictly above thresh.
            val sorted = list.sortedByDescending { it.det.score }
            val cnt = sorted.size
            val flag = BooleanArray(cnt) { false }
            var rmv = 0
            for (i in 0 until cnt) {
                if (flag[i]) continue // suppressed
                for (j in i + 1 until cnt) {
                    if (flag[j]) continue
                    val box_i = sorted[i].det.box
                    val box_j = sorted[j].det.box
                    val iou = IOU.iou(box_i, box_j)
                    if (iou > thresh) {
                        flag[j] = true // 抑制分数低的（j）
                        rmv++
                    }
                }
            }
            // When nothing was suppressed, the input list is returned as is, in its original
            // order. Otherwise the kept entries come back in score order.
            return if (rmv > 0) {
                val kept = mutableListOf<YOLOPose>()
                (0 until cnt).filter { !flag[it] }.forEach { i ->
                    kept.add(sorted[i])
                }
                kept
            } else list
        }
    }
}
