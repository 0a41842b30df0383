/*
 * Maps a jump area's quad in the source image onto a fixed 320 by 160 canvas and reads fingertip x
 * positions there as scale values between the area's marks. Transforms, padded bounds and mark
 * lines are built lazily on first use from srcArea and the dstRect fixed in init.
 */
package com.beldavel.libs.myknn.sar

import com.beldavel.libs.mykcv.geometry.Line2d
import com.beldavel.libs.mykcv.geometry.PerspectiveTransform
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.JumpArea

class SarMapping(val srcArea: JumpArea) {

    val dstW = 320
    val dstH = 160
    val dstRect: Rect2d
    val diffRect: Rect2d

    /**
     * Both cases give a 300-wide dstRect; diffRect drops 16 rows top and bottom and reaches the
     * canvas edge on the right for rtl, on the left otherwise.
     */
    init {
        val rtl = srcArea.rtl
        val left = if (rtl) 16f else 4f
        val right = if (rtl) 316f else 304f
        dstRect = Rect2d(left, 0f, right, 160f)
        diffRect = if (rtl) {
            Rect2d(left, 16f, 320f, 144f)
        } else {
            Rect2d(0f, 16f, right, 144f)
        }
    }

    val srcQuad: Quad2d
        get() = srcArea.quad

    val rtl: Boolean
        get() = srcArea.rtl

    val transform: PerspectiveTransform by lazy {
        PerspectiveTransform(srcQuad, Quad2d(dstRect))
    }

    val invTransform: PerspectiveTransform by lazy {
        PerspectiveTransform(Quad2d(dstRect), srcQuad)
    }

    // Board area in source coordinates, padded around the destination rect
    val srcBoardQuad: Quad2d by lazy {
        val inv = invTransform
        // Padding is taken from the full canvas, not dstRect, so rtl spans x -24 to 320, otherwise
        // 0 to 344, and y always -8 to 168.
        val left = dstW * (if (rtl) -0.075f else -0f)
        val right = dstW * (if (rtl) 1f else 1.075f)
        val top = dstH * -0.05f
        val bottom = dstH * 1.05f
        val p1 = inv.mapPoint2d(Point2d(left, top))
        val p2 = inv.mapPoint2d(Point2d(right, top))
        val p3 = inv.mapPoint2d(Point2d(right, bottom))
        val p4 = inv.mapPoint2d(Point2d(left, bottom))
        Quad2d.fromPoints(p1, p2, p3, p4)
    }

    val srcBoard: Rect2d by lazy {
        srcBoardQuad.bound()
    }

    val markLines: List<Line2d> by lazy {
        makeMarkLines()
    }

    /**
     * Both dstRect edges are reversed for rtl areas, matching measure.
     */
    private fun makeMarkLines(): List<Line2d> {
        val area = srcArea
        val dstQuad = Quad2d(dstRect)
        var tr = Line2d(dstQuad.tl, dstQuad.tr)
        var br = Line2d(dstQuad.bl, dstQuad.br)
        if (area.rtl) {
            tr = tr.reverse()
            br = br.reverse()
        }
        return area.allMarks().map { JumpArea.getMarkLine(it, tr, br) }
    }

    /**
     * Each side starts at minus offset and keeps it if no mark pair brackets x; outside dstRect
     * that value is returned with off set.
     */
    fun measure(fingertip: Int, ts: Long): SarDistance {
        val area = srcArea
        var s1 = -area.offset.toFloat()
        var s2 = s1

        val x = fingertip.toFloat()

        if (x < dstRect.left || x > dstRect.right) {
            return SarDistance(ts, fingertip, s1, true)
        }

        val dstQuad = Quad2d(dstRect)
        var tr = Line2d(dstQuad.tl, dstQuad.tr)
        var br = Line2d(dstQuad.bl, dstQuad.br)
        if (area.rtl) {
            tr = tr.reverse()
            br = br.reverse()
        }

        val marks = area.allMarks()

        for (i in 1..<marks.size) {
            val m0 = marks[i - 1]
            val m1 = marks[i]

            val l0 = JumpArea.getMarkLine(m0, tr, br)
            val l1 = JumpArea.getMarkLine(m1, tr, br)

            // Interpolates the scale separately along each mark line's p1 and p2 x positions, then
            // averages them; marks at x 100 and 200 with scales 1 and 2 give 1.5 at x 150.
            if ((l0.p1.x - x) * (l1.p1.x - x) <= 0f) {
                val p = (x - l0.p1.x) / (l1.p1.x - l0.p1.x)
                s1 = m0.scale + p * (m1.scale - m0.scale)
            }
            if ((l0.p2.x - x) * (l1.p2.x - x) <= 0f) {
                val p = (x - l0.p2.x) / (l1.p2.x - l0.p2.x)
                s2 = m0.scale + p * (m1.scale - m0.scale)
            }
        }

        return SarDistance(ts, fingertip, (s2 + s1) / 2, false)
    }
}
