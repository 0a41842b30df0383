/*
 * Turns a Rect2d into an x/y/w/h map or into an Android Rect.
 */
package com.beldavel.plugins.pose.model

import android.graphics.Rect
import com.beldavel.libs.mykcv.geometry.Rect2d

fun Rect2d.toJson() = mapOf(
  "x" to left,
  "y" to top,
  "w" to width,
  "h" to height
)

/**
 * Each edge is truncated toward zero, so 3.7 becomes 3.
 */
fun Rect2d.toRect(): Rect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
