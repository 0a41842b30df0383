package com.beldavel.libs.myknn.tracker.ocsort

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.tracker.bhf.BhfTracker
import com.beldavel.libs.myknn.tracker.common.TsDet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OCSortTest {

    /** Person a walks right, b walks left, 10 px a frame. */
    private fun a(t: Int, score: Float = 0.9f) = det(100f + 10 * t, score, t)
    private fun b(t: Int, score: Float = 0.9f) = det(400f - 10 * t, score, t)
    private fun det(left: Float, score: Float, t: Int) =
        TsDet(Detection(Rect2d(left, 100f, left + 50f, 200f), 0, score, "person"), t * 40L, 640f, 480f)

    @Test
    fun idsFollowTheBoxesAcrossFrames() {
        val sort = OCSort()
        assertEquals(mapOf(0 to 1, 1 to 2), sort.update(listOf(a(0), b(0))))
        // Listed in the other order, the ids stay with the moving boxes.
        for (t in 1..3) {
            assertEquals(mapOf(0 to 2, 1 to 1), sort.update(listOf(b(t), a(t))))
        }
        // b is missed for a frame: only a is reported as current.
        assertEquals(mapOf(0 to 1), sort.update(listOf(a(4))))
        assertEquals(listOf(1), sort.getTrackBoxes().map { it.id })

        // b comes back with a low score (between 0.1 and det_thresh): matched to its own track in
        // the low-score pass, not a new one. A score at or below 0.1 is dropped.
        val m = sort.update(listOf(b(5, 0.3f), a(5), det(600f, 0.05f, 5)))
        assertEquals(mapOf(0 to 2, 1 to 1), m)
        assertEquals(2, sort.mTrackers.size)

        // A confident detection far from every track starts a new id.
        assertEquals(3, sort.update(listOf(a(6), b(6), det(560f, 0.9f, 6)))[2])
    }

    @Test
    fun bhfIdsStayDistinctWhenAHeadMovesToAnotherBody() {
        val tracker = BhfTracker()
        fun box(l: Float, t: Float, r: Float, b: Float, cls: Int) =
            Detection(Rect2d(l, t, r, b), cls, 0.9f, if (cls == 0) "person" else "head")
        val body1 = box(0f, 0f, 100f, 200f, 0)
        val head1 = box(30f, 0f, 70f, 40f, 1)
        val first = tracker.update(CvFrameMeta(0, 0, 640, 480), listOf(body1), listOf(head1), listOf())
        assertEquals(listOf(1), first.map { it.tid })

        // A second body overlaps the first; head 1 now pairs with it and a new head with body 1.
        val body2 = box(40f, 0f, 140f, 200f, 0)
        val head2 = box(5f, 0f, 35f, 30f, 1)
        val next = tracker.update(CvFrameMeta(40, 0, 640, 480), listOf(body1, body2), listOf(head1, head2), listOf())
        assertEquals(2, next.size)
        assertEquals(2, next.map { it.tid }.toSet().size)
        // Head 1 (head track 1) keeps its id.
        assertEquals(1, next.single { it.head!!.id == 1 }.tid)
    }
}
