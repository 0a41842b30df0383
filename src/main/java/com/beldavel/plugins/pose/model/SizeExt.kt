/*
 * Size helpers for side lengths, width/height ratio as Double (1920x1080 gives about 1.78), and
 * swapped dimensions.
 */
package com.beldavel.plugins.pose.model

import android.util.Size
import kotlin.math.max
import kotlin.math.min

val Size.longestSide: Int get() = max(width, height)

val Size.shortestSide: Int get() = min(width, height)

val Size.aspectRatio: Double get() = width.toDouble() / height.toDouble()

fun Size.flipped(): Size = Size(height, width)
