/*
 * Holds one pose as an ordered list of scored keypoints, where a BodyPart's position is its index
 * into the list. The companion builds instances from flat arrays of three floats per point (x, y,
 * score), and toFloats or toFloatList write that layout back out. translate returns a shifted
 * copy, and the distance helpers derive body-scale lengths from named joints.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.myknn.model.BodyPart.*

class KeyPoints (
    val num: Int,
    val points: List<Keypoint>,
) {
    fun isEmpty(): Boolean = points.isEmpty()
    // Point i goes to slots 3i, 3i+1 and 3i+2. Only the first num points are read, so points must
    // hold at least num entries.
    fun toFloats(): FloatArray  {
        val nums = FloatArray(num * 3)
        for (i in 0 until num) {
            val pnt = points[i]
            nums[i * 3 + 0] = pnt.x
            nums[i * 3 + 1] = pnt.y
            nums[i * 3 + 2] = pnt.score
        }
        return nums
    }

    fun translate(dx: Float, dy: Float): KeyPoints = KeyPoints(num, points.map { pnt -> pnt.translate(dx, dy)})

    fun point(part: BodyPart) = points[part.position]
    fun point2d(part: BodyPart) = points[part.position].toPoint2d()
    fun dist2d(a: BodyPart, b: BodyPart): Float = point2d(a).distanceTo(point2d(b)).toFloat()
    fun mid2d(a: BodyPart, b: BodyPart): Point2d {
        val p1 = point2d(a)
        val p2 = point2d(b)
        return Point2d((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)
    }
    // Distance between the shoulder midpoint and the hip midpoint. For example, shoulders at (0,0)
    // and (2,0) with hips at (0,4) and (2,4) give 4.
    fun torsoSize(): Float = mid2d(LEFT_SHOULDER, RIGHT_SHOULDER).distanceTo(mid2d(LEFT_HIP, RIGHT_HIP)).toFloat()
    // Mean of the left and right knee-to-ankle lengths.
    fun shankSize(): Float = (dist2d(LEFT_KNEE, LEFT_ANKLE) + dist2d(RIGHT_KNEE, RIGHT_ANKLE)) / 2
    // Only a full 17-point pose is flattened, into 51 floats, and anything else yields an empty
    // list. With crp, each coordinate is first mapped through revertX or revertY and the offset is
    // added afterwards, so an x of 10 that reverts to 40, with offX 5, becomes 45.
    fun toFloatList(offX: Float = 0f, offY: Float = 0f, crp: CropResizePad? = null): List<Float> {
        if (points.isNotEmpty() && points.size == 17) {
            val fArr = Array(51) {0f}
            points.forEachIndexed { index, pnt ->
                var x: Float = pnt.x
                var y: Float = pnt.y
                crp?.let {crp:CropResizePad ->
                    x = crp.revertX (pnt.x)
                    y = crp.revertY(pnt.y)
                }
                fArr[index * 3 + 0] = x + offX
                fArr[index * 3 + 1] = y + offY
                fArr[index * 3 + 2] = pnt.score
            }
            return fArr.asList()
        } else {
            return emptyList()
        }
    }

    companion object {
        fun empty(): KeyPoints = KeyPoints(0, emptyList())
        /**
         * Empty input gives no points but keeps num, so isEmpty() is true. Otherwise the size must
         * be exactly num*3 (51 for 17 points) or it throws.
         */
        fun parseFloats(raw: FloatArray, num: Int = 17): KeyPoints  {
            return if (raw.isEmpty()) {
                KeyPoints(num, emptyList())
            } else if (raw.size == num * 3) {
                val keyPoints = mutableListOf<Keypoint>()
                for(idx in 0 until num) {
                    keyPoints.add(
                        Keypoint(raw[idx * 3 + 0], raw[idx * 3 + 1], raw[idx * 3 + 2])
                    )
                }
                KeyPoints(num, keyPoints)
            } else {
                throw IllegalArgumentException("invalid KeyPoints float array size: ${raw.size}")
            }
        }

        /**
         * Reads num triples starting at begin with no size check, so a caller can pull one pose
         * out of a larger packed array.
         */
        fun parseSingle(raw: FloatArray,  begin: Int, num: Int = 17): KeyPoints {
            val points = mutableListOf<Keypoint>()
            for (i in 0 until num) {
                val idx = begin + i * 3
                val x = raw[idx + 0]
                val y = raw[idx + 1]
                val s = raw[idx + 2]
                points.add(Keypoint(x, y, s))
            }
            return KeyPoints(num, points)
        }
    }
}
