/*
 * Immutable scored point; translate shifts x and y and keeps the score.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.geometry.Point2d

class Keypoint(
    val x: Float, val y: Float,
    val score: Float,
) {
    fun translate(dx:Float, dy:Float) = Keypoint(x + dx, y + dy, score)
    fun toPoint2d() = Point2d(x, y)
}
