package com.beldavel.libs.myknn.util

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.BhPerson
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.util.lap.KuhnMunkres
import org.ejml.data.FMatrixRMaj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchTest {

    @Test
    fun iouOverlapDisjointAndInnerRatio() {
        val a = Rect2d(0f, 0f, 10f, 10f)
        val b = Rect2d(5f, 0f, 15f, 10f)
        assertEquals(50f / 150f, IOU.iou(a, b), 1e-6f)
        assertEquals(0f, IOU.iou(a, Rect2d(20f, 20f, 30f, 30f)), 0f)
        // Touching edges share no area.
        assertEquals(0f, IOU.iou(a, Rect2d(10f, 0f, 20f, 10f)), 0f)

        // innerRatio is the share of the first box covered by the second.
        val head = Rect2d(40f, 0f, 60f, 20f)
        val body = Rect2d(0f, 0f, 100f, 200f)
        assertEquals(1f, IOU.innerRatio(head, body), 1e-6f)
        assertEquals(400f / 20000f, IOU.innerRatio(body, head), 1e-6f)

        // DIoU subtracts the squared centre distance over the squared enclosing diagonal: 25 / 325.
        assertEquals(50f / 150f - 25f / 325f, IOU.diou(a, b), 1e-6f)
        assertEquals((50f / 150f - 25f / 325f + 1f) / 2f, IOU.diou(a, b, norm = true), 1e-6f)
    }

    @Test
    fun bodyHeadsPairOneToOneThenByCost() {
        // Two bodies apart, heads listed in the other order, plus a stray head outside both.
        val bodies = listOf(Rect2d(0f, 0f, 100f, 200f), Rect2d(200f, 0f, 300f, 200f))
        val heads = listOf(Rect2d(230f, 5f, 270f, 45f), Rect2d(30f, 5f, 70f, 45f), Rect2d(500f, 0f, 540f, 40f))
        val m = BodyMatch.matchBodyHeads(bodies, heads, { it }, { it })
        assertEquals(mapOf(0 to 1, 1 to 0), m.matches)
        assertEquals(listOf<Int>(), m.unmatchDets)
        assertEquals(listOf(2), m.unmatchTrks)

        // Overlapping bodies: each head lies inside both, so the assignment decides by the
        // horizontal offset of the centres.
        val bodies2 = listOf(Rect2d(0f, 0f, 100f, 200f), Rect2d(40f, 0f, 140f, 200f))
        val heads2 = listOf(Rect2d(70f, 0f, 90f, 20f), Rect2d(50f, 0f, 70f, 20f))
        val m2 = BodyMatch.matchBodyHeads(bodies2, heads2, { it }, { it })
        assertEquals(mapOf(0 to 1, 1 to 0), m2.matches)
    }

    @Test
    fun bhPersonTakesNoHeadThatItsCostRejects() {
        val body = Detection(Rect2d(0f, 0f, 100f, 200f), 0, 0.9f, "person")
        val head = Detection(Rect2d(30f, 0f, 70f, 40f), 1, 0.9f, "head")
        assertEquals(head, BhPerson.assembles(listOf(body), listOf(head), 480).single().head)
        // The only head lies inside the body, but its top is 2.5 head heights below the body's.
        val low = Detection(Rect2d(30f, 100f, 70f, 140f), 1, 0.9f, "head")
        assertNull(BhPerson.assembles(listOf(body), listOf(low), 480).single().head)
        // The only head covers over half of a small body.
        val small = Detection(Rect2d(0f, 0f, 40f, 40f), 0, 0.9f, "person")
        val big = Detection(Rect2d(0f, 0f, 40f, 30f), 1, 0.9f, "head")
        assertNull(BhPerson.assembles(listOf(small), listOf(big), 480).single().head)
    }

    @Test
    fun kuhnMunkresFindsTheOptimumNotTheGreedyPick() {
        // Greedy would take the 0 at (1,1); the optimum 1 + 2 + 2 avoids it.
        val cost = FMatrixRMaj(arrayOf(floatArrayOf(4f, 1f, 3f), floatArrayOf(2f, 0f, 5f), floatArrayOf(3f, 2f, 2f)))
        assertEquals(mapOf(0 to 1, 1 to 0, 2 to 2), KuhnMunkres.linearSumAssignment(cost))

        // More rows than columns: solved transposed, keys stay rows, one row is left out.
        val score = FMatrixRMaj(arrayOf(floatArrayOf(1f, 5f), floatArrayOf(4f, 2f), floatArrayOf(3f, 3f)))
        assertEquals(mapOf(0 to 1, 1 to 0), KuhnMunkres.linearSumAssignment(score, maximize = true))
    }

    @Test(expected = IllegalArgumentException::class)
    fun kuhnMunkresRejectsNaN() {
        KuhnMunkres.linearSumAssignment(FMatrixRMaj(arrayOf(floatArrayOf(Float.NaN, 1f))))
    }
}
