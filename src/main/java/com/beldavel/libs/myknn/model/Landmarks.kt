/*
 * Stores landmarks flattened as five floats each: x, y, z, visibility and presence. parseFloats
 * and toFloats convert between that layout and the list, while translate and revert return new
 * instances mapped point by point through each Landmark.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.core.CropResizePad

class Landmarks (
    val num: Int,
    val points: List<Landmark>,
) {
    fun isEmpty(): Boolean = points.isEmpty()

    fun toFloats(): FloatArray  {
        val nums = FloatArray(num * 5)
        for (i in 0 until num) {
            val pnt = points[i]
            nums[i * 5 + 0] = pnt.x
            nums[i * 5 + 1] = pnt.y
            nums[i * 5 + 2] = pnt.z
            nums[i * 5 + 3] = pnt.visibility
            nums[i * 5 + 4] = pnt.presence
        }
        return nums
    }

    fun translate(dx: Float, dy: Float): Landmarks = Landmarks(num, points.map { pnt -> pnt.translate(dx, dy)})
    fun revert(crp: CropResizePad): Landmarks = Landmarks(num, points.map { pnt -> pnt.revert(crp)})

    companion object {
        fun empty(): Landmarks = Landmarks(0, emptyList())
        // Empty input yields no points but keeps num. Otherwise raw must be exactly num*5 floats
        // (33 landmarks need 165), and each stride of five becomes one Landmark in order.
        fun parseFloats(raw: FloatArray, num: Int): Landmarks  {
            return if (raw.isEmpty()) {
                Landmarks(num, emptyList())
            } else if (raw.size == num * 5) {
                val points = mutableListOf<Landmark>()
                for (i in raw.indices step 5) {
                    points.add(Landmark(
                        raw[i + 0],
                        raw[i + 1],
                        raw[i + 2],
                        raw[i + 3],
                        raw[i + 4],
                    ))
                }
                Landmarks(num, points)
            } else {
                throw IllegalArgumentException("invalid Landmarks float array size: ${raw.size}")
            }
        }
    }
}
