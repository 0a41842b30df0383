/*
 * Orientation-independent Size helpers: long side, short side, width-to-height ratio, and a
 * swapped copy.
 */
package com.beldavel.plugins.pose

import android.util.Size
import kotlin.math.max
import kotlin.math.min

val Size.longestSide get() = max(width, height)
val Size.shortestSide get() = min(width, height)
val Size.aspectRatio get() = width.toDouble() / height
fun Size.flipped() = Size(height, width)
