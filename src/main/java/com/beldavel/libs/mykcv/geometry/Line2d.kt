package com.beldavel.libs.mykcv.geometry

/**
 * 线段 p1 -> p2。
 */
class Line2d(@JvmField var p1: Point2d, @JvmField var p2: Point2d) {

    /**
     * Point at fraction t along the line: 0 gives p1, 1 gives p2.
     */
    fun point(t: Float): Point2d = Point2d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t)

    fun reverse(): Line2d = Line2d(p2, p1)

    /**
     * Which side of the line p lies on: the sign of the cross product (p2 - p1) x (p - p1), 0 on
     * the line.
     */
    fun side(p: Point2d): Int {
        val cross = (p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x)
        return if (cross > 0f) 1 else if (cross < 0f) -1 else 0
    }

    fun translate(dx: Float, dy: Float): Line2d = Line2d(p1.translate(dx, dy), p2.translate(dx, dy))

    companion object {
        /**
         * Four floats per line: p1.x, p1.y, p2.x, p2.y.
         */
        fun toFloats(lines: List<Line2d>): FloatArray {
            val ret = FloatArray(lines.size * 4)
            lines.forEachIndexed { i, l ->
                ret[i * 4] = l.p1.x
                ret[i * 4 + 1] = l.p1.y
                ret[i * 4 + 2] = l.p2.x
                ret[i * 4 + 3] = l.p2.y
            }
            return ret
        }
    }
}
