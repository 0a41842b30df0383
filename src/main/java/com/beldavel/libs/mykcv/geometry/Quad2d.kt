package com.beldavel.libs.mykcv.geometry

import android.util.Size
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 四边形，角点按 tl, tr, br, bl（顺时针）排列。
 */
class Quad2d(
    @JvmField var tl: Point2d,
    @JvmField var tr: Point2d,
    @JvmField var br: Point2d,
    @JvmField var bl: Point2d
) {
    constructor(rect: Rect2d) : this(rect.tl(), rect.tr(), rect.br(), rect.bl())

    /**
     * Axis-aligned bounds of the four corners.
     */
    fun bound(): Rect2d = Rect2d(
        min(min(tl.x, tr.x), min(br.x, bl.x)),
        min(min(tl.y, tr.y), min(br.y, bl.y)),
        max(max(tl.x, tr.x), max(br.x, bl.x)),
        max(max(tl.y, tr.y), max(br.y, bl.y))
    )

    /**
     * True when p lies inside the (convex) quad or on its edges.
     */
    fun contains(p: Point2d): Boolean {
        val sides = listOf(Line2d(tl, tr), Line2d(tr, br), Line2d(br, bl), Line2d(bl, tl)).map { it.side(p) }
        return sides.none { it > 0 } || sides.none { it < 0 }
    }

    fun isCloseTo(o: Quad2d, eps: Float): Boolean =
        listOf(tl to o.tl, tr to o.tr, br to o.br, bl to o.bl).all { (a, b) ->
            abs(a.x - b.x) <= eps && abs(a.y - b.y) <= eps
        }

    /**
     * Output size of a perspective transform of this quad: the longer of the top and bottom edges
     * by the longer of the left and right edges.
     */
    fun getPerspectiveSize(): Size = Size(
        max(tl.distanceTo(tr), bl.distanceTo(br)).roundToInt(),
        max(tl.distanceTo(bl), tr.distanceTo(br)).roundToInt()
    )

    companion object {
        /** The unit square (0,0) (1,0) (1,1) (0,1). */
        val unit: Quad2d get() = fromPoints(Point2d(0f, 0f), Point2d(1f, 0f), Point2d(1f, 1f), Point2d(0f, 1f))

        fun fromPoints(tl: Point2d, tr: Point2d, br: Point2d, bl: Point2d): Quad2d = Quad2d(tl, tr, br, bl)

        /**
         * Reads 8 floats from begin: tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y.
         */
        fun parseSingle(raw: FloatArray, begin: Int): Quad2d = Quad2d(
            Point2d(raw[begin], raw[begin + 1]),
            Point2d(raw[begin + 2], raw[begin + 3]),
            Point2d(raw[begin + 4], raw[begin + 5]),
            Point2d(raw[begin + 6], raw[begin + 7])
        )

        /**
         * Eight floats per quad, in the order parseSingle reads.
         */
        fun toFloats(quads: List<Quad2d>): FloatArray {
            val ret = FloatArray(quads.size * 8)
            quads.forEachIndexed { i, q ->
                listOf(q.tl, q.tr, q.br, q.bl).forEachIndexed { k, p ->
                    ret[i * 8 + k * 2] = p.x
                    ret[i * 8 + k * 2 + 1] = p.y
                }
            }
            return ret
        }
    }
}
