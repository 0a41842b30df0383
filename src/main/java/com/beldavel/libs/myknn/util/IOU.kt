/*
 * Overlap measures between two rectangles that score and gate box pairings: plain IoU,
 * distance-adjusted IoU and the share of one box inside another.
 */
package com.beldavel.libs.myknn.util

import com.beldavel.libs.mykcv.geometry.Rect2d

object IOU {
  fun iou(a: Rect2d, b: Rect2d): Float {
    val inter = a.intersect(b)
    if (inter.isEmpty()) return 0f
    val interArea = inter.area()
    val union = a.area() + b.area() - interArea
    return interArea.div(union)
  }

  fun diou(a: Rect2d, b: Rect2d, norm: Boolean = false): Float {
    val enclosed = a.expandToInclude(b)
    if (enclosed.isEmpty()) {
      return if (norm) 0f else -1f
    }

    val dist = (a.center() - b.center()).distanceSquared()
    val enclosedDiagSquared = (enclosed.br() - enclosed.tl()).distanceSquared()
    // Subtracts squared centre distance over the squared diagonal of the box enclosing both; norm
    // maps the result from -1..1 to 0..1.
    val diou = iou(a, b) - dist / enclosedDiagSquared

    return if (norm) (diou + 1f) / 2f else diou
  }

  fun innerRatio(a: Rect2d, b: Rect2d): Float {
    val inter = a.intersect(b)
    // Not symmetric: divides by a's area, giving the part of a that lies inside b.
    return if (inter.isEmpty()) 0f else inter.area().div(a.area())
  }
}
