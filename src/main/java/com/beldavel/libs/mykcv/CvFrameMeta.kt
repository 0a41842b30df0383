/*
 * Holds a frame's timestamp, rotation and size; toRect gives the full-frame rectangle starting at
 * the origin.
 */
package com.beldavel.libs.mykcv

import com.beldavel.libs.mykcv.geometry.Rect2d

class CvFrameMeta(
    val ts: Long,
    val rotate: Int,
    val width: Int,
    val height: Int
) {
    fun toRect(): Rect2d {
        return Rect2d(0F, 0F, width.toFloat(), height.toFloat())
    }
}
