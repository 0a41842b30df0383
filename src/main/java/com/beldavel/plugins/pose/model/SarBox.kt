/*
 * Holds a box's id, rectangle, cut and optional mutable JumpArea, and tests whether it is close to
 * another box.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.JumpArea

class SarBox(
    val bid: Int,
    val rect: Rect2d,
    val cut: Float,
    var area: JumpArea?
) {

  fun isCloseTo(that: SarBox): Boolean {
    if (bid != that.bid) {
      return false
    }
    if (!rect.closeTo(that.rect)) {
      return false
    }
    // Two absent areas count as close, but a box with exactly one absent area does not.
    return when {
      area == null -> that.area == null
      that.area == null -> false
      else -> area!!.isCloseTo(that.area!!)
    }
  }

}
