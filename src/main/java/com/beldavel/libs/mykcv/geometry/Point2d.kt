/*
 * A mutable float 2D point whose arithmetic and mapping methods always return new points.
 * Distances are computed in Double, and revert maps the point back to source-image coordinates
 * through a CropResizePad.
 */
package com.beldavel.libs.mykcv.geometry

import com.beldavel.libs.mykcv.core.CropResizePad
import kotlin.math.sqrt

/**
 * 二维点（浮点坐标）。
 */
class Point2d(@JvmField var x: Float, @JvmField var y: Float) {

    operator fun plus(o: Point2d): Point2d = Point2d(x + o.x, y + o.y)

    operator fun minus(o: Point2d): Point2d = Point2d(x - o.x, y - o.y)

    operator fun div(n: Int): Point2d = Point2d(x / n, y / n)

    fun scale(s: Float): Point2d = Point2d(x * s, y * s)

    fun dot(o: Point2d): Float = x * o.x + y * o.y

    /**
     * Squared length of this point taken as a vector from the origin.
     */
    fun distanceSquared(): Float = x * x + y * y

    /**
     * The differences are widened to Double before squaring, so the distance from (0,0) to (3,4)
     * comes out as exactly 5.0.
     */
    fun distanceTo(o: Point2d): Double {
        val dx = (x - o.x).toDouble()
        val dy = (y - o.y).toDouble()
        return sqrt(dx * dx + dy * dy)
    }

    fun translate(dx: Float, dy: Float): Point2d = Point2d(x + dx, y + dy)

    /**
     * 将目标图像中的点映射回原图像坐标
     */
    fun revert(crp: CropResizePad): Point2d = Point2d(crp.revertX(x), crp.revertY(y))
}
