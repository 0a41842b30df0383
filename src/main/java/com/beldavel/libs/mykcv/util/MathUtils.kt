package com.beldavel.libs.mykcv.util

import kotlin.math.abs

fun clamp(v: Float, lo: Float, hi: Float): Float = if (v < lo) lo else if (v > hi) hi else v

@JvmName("clampFloat")
fun Float.clamp(lo: Float, hi: Float): Float = clamp(this, lo, hi)

/**
 * Truncates v to an Int, then clamps it to lo..hi.
 */
fun clampInt(v: Float, lo: Int, hi: Int): Int = v.toInt().coerceIn(lo, hi)

fun closeTo(a: Float, b: Float, eps: Float): Boolean = abs(a - b) <= eps
