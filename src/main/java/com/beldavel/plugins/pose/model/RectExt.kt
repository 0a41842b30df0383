/*
 * Converts between Android Rect, LTRB int lists, x/y/w/h maps and Rect2d.
 */
package com.beldavel.plugins.pose.model

import android.graphics.Rect
import com.beldavel.libs.mykcv.geometry.Rect2d

object RectExt {

  fun fromLTRB(ltrb: List<Int>?): Rect? = when {
    // A null list, or one without exactly four values, gives null.
    ltrb == null || ltrb.size != 4 -> null
    else -> Rect(ltrb[0], ltrb[1], ltrb[2], ltrb[3])
  }
}

fun Rect.toJson() = mapOf(
  "x" to left,
  "y" to top,
  "w" to width(),
  "h" to height()
)

fun Rect.toRect2d() = Rect2d(left, top, right, bottom)
