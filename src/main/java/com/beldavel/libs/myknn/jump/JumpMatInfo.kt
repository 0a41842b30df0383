/*
 * Decodes a fixed 99-float native result into a match code and, only when that code is 0, a
 * JumpArea built from a target quad, a side flag, two int codes and 29 marks. Null or empty input
 * yields null instead of an object.
 */
package com.beldavel.libs.myknn.jump

import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.jump.JumpArea

class JumpMatInfo(
    var code: Int,
    var area: JumpArea?,
) {
    companion object {
        const val kMatLineLess = 1
        const val kMatLineKptLess = 2
        const val kMatLineUnmatch = 3
        const val kMatLineInvalid = -1

        fun fromNative(raw: FloatArray?): JumpMatInfo? {
            if (raw == null || raw.isEmpty()) return null
            // The length matches the layout read below: marks start at index 12 and take 29 * 3 =
            // 87 floats, ending exactly at 99.
            require(raw.size == 99) { "SarBlobInfo floats must be length 99" }
            val code = raw[0].toInt()
            // A nonzero code is still kept, but area stays null.
            val area = if (code == 0) {
                val targetRect = Quad2d.parseSingle(raw, 1)
                val isLeft = raw[9] > 0.0f
                val rotCode = raw[10].toInt()
                val adjustCode = raw[11].toInt()
                val maps = ArrayList<JumpArea.JumpAreaMark>()
                for (i in 0..<29) {
                    val k = 12 + i * 3
                    val circleCode = raw[k].toInt()
                    val xrate = raw[k + 1]
                    val yrate = raw[k + 2]
                    maps.add(JumpArea.JumpAreaMark(circleCode, xrate, yrate))
                }
                JumpArea(targetRect, isLeft, rotCode, adjustCode, maps)
            } else {
                null
            }
            return JumpMatInfo(code, area)
        }
    }
}
