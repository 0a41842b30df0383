package com.beldavel.libs.mykcv

import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.myknn.sar.SarMapping
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasureTest {

    private fun quad(vararg xy: Float) =
        Quad2d(Point2d(xy[0], xy[1]), Point2d(xy[2], xy[3]), Point2d(xy[4], xy[5]), Point2d(xy[6], xy[7]))

    @Test
    fun letterboxAndCropRevertToSourcePixels() {
        // 1280x720 to 640x384: half size, 12 rows of padding above and below.
        val crp = ResizeOption.letterbox(640, 384).toCropResizePad(1280, 720)
        assertEquals(640, crp.resize.width)
        assertEquals(360, crp.resize.height)
        assertEquals(12, crp.pad.top)
        assertEquals(384, crp.getDstHeight())
        val back = Rect2d(100f, 62f, 300f, 212f).revert(crp)
        assertTrue(back.closeTo(Rect2d(200f, 100f, 600f, 400f)))

        // A 400x400 crop into 200x100 scales by 0.25 and pads 50 columns each side.
        val crop = ResizeOption.letterbox(200, 100, crop = Rect2d(100f, 50f, 500f, 450f)).toCropResizePad(1280, 720)
        assertEquals(50, crop.pad.left)
        assertEquals(200f, Point2d(75f, 10f).revert(crop).x, 1e-4f)
        assertEquals(90f, Point2d(75f, 10f).revert(crop).y, 1e-4f)

        // Two spare columns: a one-pixel start pad moves to the far side.
        val odd = ResizeOption.letterbox(102, 100).toCropResizePad(100, 100)
        assertEquals(0, odd.pad.left)
        assertEquals(2, odd.pad.right)

        // Without allowScaleUp a small input keeps its size and all padding goes right and bottom.
        val small = ResizeOption(200, 200, exact = true, keepRatio = true, allowScaleUp = false).toCropResizePad(50, 100)
        assertEquals(50, small.resize.width)
        assertEquals(150, small.pad.right)
        assertEquals(100, small.pad.bottom)
    }

    @Test
    fun jumpAreaMeasuresAlongMarkLines() {
        val rect = JumpArea(quad(0f, 0f, 300f, 0f, 300f, 100f, 0f, 100f))
        assertEquals(150f, rect.measure(Point2d(150f, 50f)), 1e-3f)
        // Beyond the start line the nearer segment is extrapolated.
        assertEquals(-30f, rect.measure(Point2d(-30f, 100f)), 1e-3f)
        rect.marks = JumpArea.buildMarks(0, 300, 100, false)
        assertEquals(250f, rect.measure(Point2d(250f, 20f)), 1e-3f)

        // A trapezoid: the point halfway down the 100 mark line reads 100, or 200 measured from
        // the right.
        val trap = JumpArea(quad(100f, 0f, 200f, 0f, 300f, 100f, 0f, 100f))
        trap.marks = JumpArea.buildMarks(0, 300, 100, false)
        val onMark = Point2d((100f + 100f / 3f + 100f) / 2f, 50f)
        assertEquals(100f, trap.measure(onMark), 1e-2f)
        trap.rtl = true
        assertEquals(200f, trap.measure(onMark), 1e-2f)
    }

    @Test
    fun sarMappingWarpsTheBoardAndReadsTheFingertip() {
        val area = JumpArea(quad(50f, 40f, 650f, 40f, 650f, 360f, 50f, 360f), false, 300, 20)
        val m = SarMapping(area)
        val tl = m.transform.mapPoint2d(Point2d(50f, 40f))
        assertEquals(4f, tl.x, 1e-3f)
        assertEquals(0f, tl.y, 1e-3f)
        assertEquals(350f, m.invTransform.mapPoint2d(Point2d(154f, 80f)).x, 1e-2f)

        // The board runs 4..304 for -20..300.
        val d = m.measure(164, 7L)
        assertFalse(d.off)
        assertEquals(-20f + 160f * 320f / 300f, d.dist, 1e-3f)
        assertTrue(m.measure(2, 7L).off)
        assertEquals(-20f, m.measure(2, 7L).dist, 0f)

        // Right to left the board runs 316..16.
        val rtl = SarMapping(JumpArea(area.quad, true, 300, 0))
        assertEquals(250f, rtl.measure(66, 7L).dist, 1e-3f)
    }
}
