/*
 * Converts a fixed 30-float native record into a status code, an rtl flag and up to seven line
 * segments, and back again. Segments are read only when the code is 0. toQuad then builds a
 * quadrilateral from the first and last segments, but only when all seven are present.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.geometry.Line2d
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Quad2d

class SarBlobInfo (
    @JvmField var code:Int,
    @JvmField var rtl:Boolean,
    @JvmField var lines:List<Line2d>
) {
    companion object {
        const val kSarCentroidLess = 1;
        const val kSarLineLess2 = 2;
        const val kSarDownLess6 = 3;
        const val kSarUpLess4 = 4;
        const val kSarNoZeroLine = 5;
        fun fromNative(sarInfo: FloatArray?): SarBlobInfo? {
            return if (sarInfo == null || sarInfo.isEmpty()) {
                null
            } else {
                // The layout is 2 header floats plus 7 segments of 4 floats each (x1, y1, x2, y2),
                // so 2 + 7*4 = 30.
                if (sarInfo.size != 30) throw IllegalArgumentException("SarBlobInfo floats must be length 30")
                val code = sarInfo[0].toInt()
                val rtl = sarInfo[1].toInt() != 0
                val lines: MutableList<Line2d> = mutableListOf()
                if (code == 0 ) {
                    for (i in 0 until 7) {
                        val x1 = sarInfo[2 + i * 4 + 0]
                        val y1 = sarInfo[2 + i * 4 + 1]
                        val x2 = sarInfo[2 + i * 4 + 2]
                        val y2 = sarInfo[2 + i * 4 + 3]
                        // Zero-length segments, whose endpoints are equal, are dropped, so fewer
                        // than seven lines can result.
                        if (x1 != x2 || y1 != y2) {
                            lines.add(Line2d(Point2d(x1, y1), Point2d(x2, y2)))
                        }
                    }
                }
                SarBlobInfo(code, rtl, lines)
            }
        }
    }

    fun translate(dx: Float, dy: Float): SarBlobInfo = SarBlobInfo(code, rtl, lines.map { l -> l.translate(dx, dy) })
    fun toQuad(): Quad2d? = if(code == 0 && lines.size == 7) {
        val tail = lines.first()
        val head = lines.last()
        Quad2d.fromPoints(tail.p1, tail.p2, head.p1, head.p2)
    } else {
        null
    }

    /**
     * Line i fills slots 2+4i through 5+4i. Slots for absent lines stay 0, which reads back as the
     * zero-length segments that fromNative skips.
     */
    fun toNative(): FloatArray {
        val floats: FloatArray = FloatArray(30)
        floats[0] = code.toFloat()
        floats[1] = if (rtl) 1f else 0f
        if (lines.isNotEmpty()) {
            for (i in 0 until lines.size) {
                val line = lines[i];
                floats[2 + i * 4 + 0] = line.p1.x
                floats[2 + i * 4 + 1] = line.p1.y
                floats[2 + i * 4 + 2] = line.p2.x
                floats[2 + i * 4 + 3] = line.p2.y
            }
        }
        return floats
    }
}
