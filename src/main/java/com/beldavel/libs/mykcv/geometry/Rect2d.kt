package com.beldavel.libs.mykcv.geometry

import com.beldavel.libs.mykcv.core.CropResizePad
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 矩形（浮点坐标），由左、上、右、下四条边给出。
 */
class Rect2d(
    var left: Float,
    var top: Float,
    var right: Float,
    var bottom: Float
) {
    constructor(left: Int, top: Int, right: Int, bottom: Int) :
            this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    constructor() : this(0f, 0f, 0f, 0f)

    val w: Float get() = right - left
    val h: Float get() = bottom - top
    val width: Float get() = w
    val height: Float get() = h
    val longSide: Float get() = max(w, h)

    /**
     * Empty when it has no area: right <= left or bottom <= top.
     */
    fun isEmpty(): Boolean = !(right > left && bottom > top)

    /**
     * Valid when all edges are finite numbers and the rect is not empty.
     */
    fun isValid(): Boolean = left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite() && !isEmpty()

    fun area(): Float = w * h

    fun cx(): Float = (left + right) / 2f
    fun cy(): Float = (top + bottom) / 2f
    fun center(): Point2d = Point2d(cx(), cy())

    fun tl(): Point2d = Point2d(left, top)
    fun tr(): Point2d = Point2d(right, top)
    fun br(): Point2d = Point2d(right, bottom)
    fun bl(): Point2d = Point2d(left, bottom)
    fun tc(): Point2d = Point2d(cx(), top)
    fun bc(): Point2d = Point2d(cx(), bottom)

    /**
     * Edges count as inside.
     */
    fun contains(p: Point2d): Boolean = p.x >= left && p.x <= right && p.y >= top && p.y <= bottom

    /**
     * The overlap of both rects; empty (see isEmpty) when they do not overlap.
     */
    fun intersect(o: Rect2d): Rect2d =
        Rect2d(max(left, o.left), max(top, o.top), min(right, o.right), min(bottom, o.bottom))

    /**
     * The smallest rect holding both.
     */
    fun expandToInclude(o: Rect2d): Rect2d =
        Rect2d(min(left, o.left), min(top, o.top), max(right, o.right), max(bottom, o.bottom))

    fun translate(dx: Float, dy: Float): Rect2d = Rect2d(left + dx, top + dy, right + dx, bottom + dy)

    /**
     * 将目标图像中的矩形映射回原图像坐标
     */
    fun revert(crp: CropResizePad): Rect2d =
        Rect2d(crp.revertX(left), crp.revertY(top), crp.revertX(right), crp.revertY(bottom))

    /**
     * True when every edge differs by at most eps.
     */
    fun closeTo(o: Rect2d, eps: Float = 1e-3f): Boolean =
        abs(left - o.left) <= eps && abs(top - o.top) <= eps &&
                abs(right - o.right) <= eps && abs(bottom - o.bottom) <= eps

    /**
     * A copy with every edge clamped to the image 0..w, 0..h.
     */
    fun clamp(w: Int, h: Int): Rect2d = Rect2d(
        left.coerceIn(0f, w.toFloat()), top.coerceIn(0f, h.toFloat()),
        right.coerceIn(0f, w.toFloat()), bottom.coerceIn(0f, h.toFloat())
    )

    companion object {
        fun fromLTWH(left: Float, top: Float, w: Float, h: Float): Rect2d = Rect2d(left, top, left + w, top + h)

        fun fromLTWH(left: Float, top: Float, w: Int, h: Int): Rect2d = fromLTWH(left, top, w.toFloat(), h.toFloat())

        fun fromWH(w: Int, h: Int): Rect2d = Rect2d(0, 0, w, h)
    }
}
