/*
 * Pairs detection boxes across two lists, bodies to heads and heads to faces, and returns a
 * MatchIndices built from a map of paired caller indices plus the leftover indices of each side.
 * Each matcher works on a chosen subset of indices. It first accepts pairs where a box has exactly
 * one candidate and that candidate in turn has exactly one, then runs KuhnMunkres on a cost matrix
 * for whatever remains on both sides. Pairs from that second stage are kept only if the
 * inner-ratio test passes.
 */
package com.beldavel.libs.myknn.util

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.BhPerson
import com.beldavel.libs.myknn.tracker.common.MatchIndices
import com.beldavel.libs.myknn.util.lap.KuhnMunkres
import org.ejml.data.BMatrixRMaj
import org.ejml.data.FMatrixRMaj
import java.util.TreeSet
import kotlin.math.abs

object BodyMatch {
  /**
   * Cost given to body-head pairs that fail the inner-ratio or vertical-distance check in
   * getBhCost.
   */
  val sMaxBhCost = 99.9f
  /**
   * Share of the smaller box (the head in a body pair, the face in a head pair) that must lie
   * inside the larger one, strictly above this value, for a pair to count.
   */
  val sInnerRatio = 0.6f
  /**
   * Largest gap between body top and head top, as a fraction of head height, for a one-on-one
   * body-head hit; a head 40 high allows a gap under 24.
   */
  val sHeadRatio = 0.6f
  /**
   * Divisor for the weighted distance sum in getBhCost.
   */
  val sScale = 360f

  fun <B, H> matchBodyHeads(
      bodies: List<B>,
      heads: List<H>,
      bFn: (B) -> Rect2d,
      hFn: (H) -> Rect2d): MatchIndices {
    // Convenience overload that considers every body and every head.
    return matchBodyHeads(
        bodies, heads,
        bodies.indices.toList(),
        heads.indices.toList(),
        bFn, hFn)
  }

  fun <B, H> matchBodyHeads(
      bodies: List<B>,
      heads: List<H>,
      bIndices: List<Int>,
      hIndices: List<Int>,
      bFn: (B) -> Rect2d,
      hFn: (H) -> Rect2d): MatchIndices {
    // With either side empty nothing can pair, so all given indices come back unmatched.
    if (bIndices.isEmpty() || hIndices.isEmpty()) return MatchIndices(mapOf(), bIndices, hIndices)

    val bSize = bIndices.size
    val hSize = hIndices.size

    // Find all one on one matches
    val bHits = IntArray(bSize)
    val hHits = IntArray(hSize)
    val indexMap = mutableMapOf<Int, Int>()
    // bIdx and hIdx are positions within bIndices and hIndices, not caller indices; conversion
    // happens only when a pair is stored.
    for (bIdx in 0 until bSize) {
      val bRect = bFn(bodies[bIndices[bIdx]])
      for (hIdx in 0 until hSize) {
        val hRect = hFn(heads[hIndices[hIdx]])
        val hInnerRatio = IOU.innerRatio(hRect, bRect)
        val yDiff = abs(bRect.top.minus(hRect.top))
        if (hInnerRatio > sInnerRatio &&
            yDiff / hRect.h < sHeadRatio) {
          bHits[bIdx]++
          hHits[hIdx]++
          indexMap[bIdx] = hIdx
        }
      }
    }
    val matchedPairs = mutableMapOf<Int, Int>()
    // TreeSet keeps the leftovers sorted ascending for the returned lists.
    val unmatchedBIndices = TreeSet(bIndices)
    val unmatchedHIndices = TreeSet(hIndices)
    for (bIdx in 0 until bSize) {
      if (bHits[bIdx] == 1) {
        val hIdx = indexMap[bIdx]!!
        // Both sides must be exclusive: a head that also qualifies for another body is left for
        // the second stage.
        if (hHits[hIdx] == 1) {
          val bi = bIndices[bIdx]
          val hi = hIndices[hIdx]
          matchedPairs[bi] = hi
          unmatchedBIndices.remove(bi)
          unmatchedHIndices.remove(hi)
        }
      }
    }
    // One side has nothing left to assign, so the solver is skipped.
    if (unmatchedBIndices.isEmpty() || unmatchedHIndices.isEmpty()) {
      return MatchIndices(matchedPairs, unmatchedBIndices.toList(), unmatchedHIndices.toList())
    }

    // Apply hungarian algorithm to the rest
    val restBIndices = unmatchedBIndices.toList()
    val restHIndices = unmatchedHIndices.toList()
    val restBSize = restBIndices.size
    val restHSize = restHIndices.size
    val validMatches = BMatrixRMaj(restBSize, restHSize)
    val cost = FMatrixRMaj(restBSize, restHSize)
    for (bIdx in 0 until restBSize) {
      val bRect = bFn(bodies[restBIndices[bIdx]])
      for (hIdx in 0 until restHSize) {
        val hRect = hFn(heads[restHIndices[hIdx]])
        // Validity here checks only the inner ratio; the vertical gap enters through the cost
        // instead.
        validMatches[bIdx, hIdx] = IOU.innerRatio(hRect, bRect) > sInnerRatio
        cost[bIdx, hIdx] = getBhCost(bRect, hRect)
      }
    }
    val matches = KuhnMunkres.linearSumAssignment(cost)
    for ((bIdx, hIdx) in matches) {
      // Solver pairs failing the inner-ratio test are dropped, and both of their indices stay
      // unmatched.
      if (validMatches[bIdx, hIdx]) {
        val bi = restBIndices[bIdx]
        val hi = restHIndices[hIdx]
        matchedPairs[bi] = hi
        unmatchedBIndices.remove(bi)
        unmatchedHIndices.remove(hi)
      }
    }
    return MatchIndices(matchedPairs, unmatchedBIndices.toList(), unmatchedHIndices.toList())
  }

  /**
   * Scores a body-head pair, lower is better, gating on BhPerson's ratio threshold rather than
   * this object's. Example: body top 100, centre x 200; head top 110, height 40, centre x 206,
   * small next to the body. yDst is 10 and 10/40 = 0.25, so the distance branch gives (10*5 +
   * 6)/360 ≈ 0.156.
   */
  private fun getBhCost(bbox: Rect2d, hbox: Rect2d): Float {
    if (IOU.innerRatio(hbox, bbox) < BhPerson.sInnerRatio) {
      return sMaxBhCost
    }

    val yDst = abs(bbox.top - hbox.top)
    if (yDst / hbox.h > 1) {
      return sMaxBhCost
    }

    // Head box covers more than half of the body box
    val numerator: Float; val denominator: Float
    // A head taking more than half the body's area gets a fixed cost of half BhPerson.sMaxBhCost,
    // whatever its position.
    if (hbox.area() / bbox.area() > 0.5) {
      numerator = BhPerson.sMaxBhCost
      denominator = 2f
    } else {
      val xDst = abs(bbox.cx() - hbox.cx())
      // Vertical offset weighs five times as much as the horizontal one.
      numerator = yDst * 5 + xDst
      denominator = sScale
    }
    return numerator / denominator
  }

  /**
   * Convenience overload that considers every head and every face.
   */
  fun <H, F> matchHeadFaces(
      heads: List<H>,
      faces: List<F>,
      hFn: (H) -> Rect2d,
      fFn: (F) -> Rect2d): MatchIndices {
    return matchHeadFaces(
        heads, faces,
        heads.indices.toList(),
        faces.indices.toList(),
        hFn, fFn)
  }

  fun <H, F> matchHeadFaces(
      heads: List<H>,
      faces: List<F>,
      hIndices: List<Int>,
      fIndices: List<Int>,
      hFn: (H) -> Rect2d,
      fFn: (F) -> Rect2d): MatchIndices {
    if (hIndices.isEmpty() || fIndices.isEmpty()) return MatchIndices(mapOf(), hIndices, fIndices)

    val hSize = hIndices.size
    val fSize = fIndices.size

    // Find all one on one matches
    val hHits = IntArray(hSize)
    val fHits = IntArray(fSize)
    val indexMap = mutableMapOf<Int, Int>()
    for (hIdx in 0 until hSize) {
      val hRect = hFn(heads[hIndices[hIdx]])
      for (fIdx in 0 until fSize) {
        val fRect = fFn(faces[fIndices[fIdx]])
        val fInnerRatio = IOU.innerRatio(fRect, hRect)
        // Face pairs need only the inner-ratio test, with no vertical check as for bodies.
        if (fInnerRatio > sInnerRatio) {
          hHits[hIdx]++
          fHits[fIdx]++
          indexMap[hIdx] = fIdx
        }
      }
    }
    val matchedPairs = mutableMapOf<Int, Int>()
    val unmatchedHIndices = TreeSet(hIndices)
    val unmatchedFIndices = TreeSet(fIndices)
    for (hIdx in 0 until hSize) {
      if (hHits[hIdx] == 1) {
        val fIdx = indexMap[hIdx]!!
        if (fHits[fIdx] == 1) {
          val hi = hIndices[hIdx]
          val fi = fIndices[fIdx]
          matchedPairs[hi] = fi
          unmatchedHIndices.remove(hi)
          unmatchedFIndices.remove(fi)
        }
      }
    }
    if (unmatchedHIndices.isEmpty() || unmatchedFIndices.isEmpty()) {
      return MatchIndices(matchedPairs, unmatchedHIndices.toList(), unmatchedFIndices.toList())
    }

    // Apply hungarian algorithm to the rest
    val restHIndices = unmatchedHIndices.toList()
    val restFIndices = unmatchedFIndices.toList()
    val restHSize = restHIndices.size
    val restFSize = restFIndices.size
    val validMatches = BMatrixRMaj(restHSize, restFSize)
    val cost = FMatrixRMaj(restHSize, restFSize)
    for (hIdx in 0 until restHSize) {
      val hRect = hFn(heads[restHIndices[hIdx]])
      for (fIdx in 0 until restFSize) {
        val fRect = fFn(faces[restFIndices[fIdx]])
        validMatches[hIdx, fIdx] = IOU.innerRatio(fRect, hRect) > sInnerRatio
        // Cost falls as overlap grows: identical boxes cost 0 and disjoint ones cost 1.
        cost[hIdx, fIdx] = 1f - IOU.iou(hRect, fRect)
      }
    }
    val matches = KuhnMunkres.linearSumAssignment(cost)
    for ((hIdx, fIdx) in matches) {
      if (validMatches[hIdx, fIdx]) {
        val hi = restHIndices[hIdx]
        val fi = restFIndices[fIdx]
        matchedPairs[hi] = fi
        unmatchedHIndices.remove(hi)
        unmatchedFIndices.remove(fi)
      }
    }
    return MatchIndices(matchedPairs, unmatchedHIndices.toList(), unmatchedFIndices.toList())
  }
}
