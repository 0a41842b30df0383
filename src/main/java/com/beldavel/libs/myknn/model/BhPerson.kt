/*
 * Pairs body detections with head detections into persons by filling a body-by-head cost matrix,
 * solving it with KuhnMunkres and dropping weak pairs. assemble splits mixed detections by class
 * before calling assembles, and every body yields one BhPerson, with a head or with null.
 * Companion helpers draw persons onto a CvImg and pick the person with the largest body box.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.Corner
import com.beldavel.libs.mykcv.core.IntColor
import com.beldavel.libs.myknn.util.BodyMatch
import com.beldavel.libs.myknn.util.IOU
import com.beldavel.libs.myknn.util.lap.KuhnMunkres
import org.ejml.data.FMatrixRMaj
import kotlin.math.abs

class BhPerson(var body: Detection, var head: Detection?) {

    fun clamp(h: Float, w: Float) {
        body.clamp(h, w)
        head?.clamp(h, w)
    }

    fun translate(dx: Float, dy: Float): BhPerson {
        return BhPerson(body.translate(dx, dy), head?.translate(dx, dy))
    }

    companion object {
        val sLabels = listOf("person", "head")

        val sMaxBhCost = 99.9f
        val sInnerRatio = 0.6f

        fun assemble(dets: List<Detection>, scale: Number): List<BhPerson> {
            // Class 0 is taken as body and class 1 as head, in the same order as sLabels; any
            // other class is ignored.
            val bs = dets.filter { it.cls == 0 }
            val hs = dets.filter { it.cls == 1 }
            return assembles(bs, hs, scale)
        }

        fun assembles(bodies: List<Detection>, heads: List<Detection>, scale: Number): List<BhPerson> {
            // No bodies means no persons even when heads exist; with bodies but no heads, every
            // person gets a null head.
            if (bodies.isEmpty()) return emptyList()

            val bs = bodies.size
            val hs = heads.size

            val ass = if (hs > 0) {
                val cost = FMatrixRMaj(bs, hs)

                for (i in 0..<bs) {
                    val tb = bodies[i]
                    for (j in 0..<hs) {
                        val th = heads[j]
                        val s = getBhCost(tb, th, scale)
                        cost[i, j] = s
                    }
                }

                // The result is indexed by body; a body missing from the map gets no head. The
                // solver pairs rows even at a rejecting cost, so those pairs are dropped here.
                KuhnMunkres.linearSumAssignment(cost).filter { (bi, hi) -> cost[bi, hi] < sMaxBhCost / 2 }
            } else {
                emptyMap()
            }

            return bodies.mapIndexed { bi, body ->
                var head = ass[bi]?.let { hi -> heads[hi] }
                // keep the assigned head only when it lies mostly inside the body box
                if (head != null && !(IOU.innerRatio(head.box, body.box) > sInnerRatio)) head = null
                BhPerson(body, head)
            }
        }

        private fun getBhCost(body: Detection, head: Detection, scale: Number): Float {
            val bb = body.box
            val hb = head.box

            // Costs fall in three bands: sMaxBhCost when the head is not mostly inside the body or
            // its top lies more than one head height from the body top, half of it for an
            // oversized head, and otherwise a distance score.
            if (IOU.innerRatio(hb, bb) < sInnerRatio) return sMaxBhCost
            val dy = abs(bb.top - hb.top)
            // Example: a head height of 20 and a top offset of 25 give 1.25, so the pair is
            // rejected.
            if (dy / hb.h > 1f) return sMaxBhCost
            val area = hb.area() / bb.area()
            // A head covering over half the body area costs half of sMaxBhCost, which rejects it too.
            if (area > 0.5) {
                return sMaxBhCost / 2
            }
            val dx = abs(bb.cx() - hb.cx())
            // Vertical offset weighs five times the horizontal one: dx 10 and dy 4 give 30 before
            // the division by BodyMatch.sScale.
            return (dx + 5 * dy) / BodyMatch.sScale
        }

        fun draw(img: CvImg, persons: List<BhPerson>) {
            persons.forEach { draw(img, it) }
        }

        fun draw(img: CvImg, person: BhPerson) {
            val body = person.body
            val box = body.box
            MykCvJni.drawRect(img, box, IntColor.BLUE, 1)
            // The score text is cut to five characters, so 0.87654 shows as 0.876.
            val str = body.score.toString().let { if (it.length > 5) it.substring(0, 5) else it }
            MykCvJni.drawText(img, str, 0.5f, 1, IntColor.WHITE, IntColor.BLUE, Corner.TL, box.tl())

            val head = person.head
            if (head != null) {
                MykCvJni.drawRect(img, head.box, IntColor.RED, 1)
            }
        }

        fun biggest(psns: List<BhPerson>): BhPerson? {
            // Returns null for an empty list.
            return psns.maxByOrNull { it.body.box.area() }
        }

    }
}
