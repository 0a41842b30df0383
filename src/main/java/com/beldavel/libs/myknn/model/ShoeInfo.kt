/*
 * Holds shoe endpoints parsed from a 13-float native array: up to two toe points, up to two heel
 * points and three extra values, bl, blur and stdDev. fromNative and toNative map between the
 * array and these mutable fields, and translate returns a shifted copy. The toe and heel counts
 * decide which points are set, and a record without at least one toe and one heel is treated as
 * empty.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.geometry.Point2d

/**
 * 鞋端点
 */
class ShoeInfo {
    @JvmField var toeNum = 0;
    @JvmField var heelNum = 0;
    @JvmField var toe1: Point2d? = null
    @JvmField var toe2: Point2d? = null
    @JvmField var heel1: Point2d? = null
    @JvmField var heel2: Point2d? = null
    @JvmField var bl: Float = 0f
    @JvmField var blur: Float = 0f
    @JvmField var stdDev: Float = 0f

    /**
     * toNative returns null for an empty instance, and fromNative never produces one.
     */
    fun isEmpty() = toeNum < 1 ||  heelNum < 1

    companion object {
        /**
         * 接收到原生代码返回的数组. 解析出结果. 有数据时肯定包含toeNum >= 1, heelNum >= 1
         */
        fun fromNative(shoeTips: FloatArray?): ShoeInfo? {
            return if (shoeTips == null || shoeTips.isEmpty()) {
                null
            } else {
                // The layout is toe points at 0 to 3, toe count at 4, heel points at 5 to 8, heel
                // count at 9, then bl, blur and stdDev at 10 to 12.
                if (shoeTips.size != 13) throw IllegalArgumentException("ShoeInfo floats must be length 13")
                val toeNum = shoeTips[4].toInt()
                val heelNum = shoeTips[9].toInt()
                if (toeNum >= 1 && heelNum >= 1) {
                    ShoeInfo().also {si ->
                        si.toeNum = toeNum
                        si.heelNum = heelNum
                        // A count of 1 reads only the first point. Counts other than 1 or 2 keep
                        // the count but set no points.
                        if (toeNum == 1) {
                            si.toe1 = Point2d(shoeTips[0], shoeTips[1])
                        } else if (toeNum == 2) {
                            si.toe1 = Point2d(shoeTips[0], shoeTips[1])
                            si.toe2 = Point2d(shoeTips[2], shoeTips[3])
                        }
                        if (heelNum == 1) {
                            si.heel1 = Point2d(shoeTips[5], shoeTips[6]);
                        } else if (heelNum == 2) {
                            si.heel1 = Point2d(shoeTips[5], shoeTips[6])
                            si.heel2 = Point2d(shoeTips[7], shoeTips[8])
                        }
                        si.bl = shoeTips[10]
                        si.blur = shoeTips[11]
                        si.stdDev = shoeTips[12]
                    }
                } else {
                    null
                }
            }
        }
    }

    fun translate(dx: Float, dy: Float): ShoeInfo {
        return ShoeInfo().also { si ->
            si.toeNum = toeNum
            si.heelNum = heelNum
            si.toe1 = toe1?.translate(dx, dy)
            si.toe2 = toe2?.translate(dx, dy)
            si.heel1 = heel1?.translate(dx, dy)
            si.heel2 = heel2?.translate(dx, dy)
            // bl moves only with dy, and 0 stays 0, so a zero value is never shifted.
            si.bl = if (bl != 0f) bl + dy else 0f
            si.blur = blur
            si.stdDev = stdDev
        }
    }

    fun toNative(): FloatArray? {
        return if (isEmpty()) {
            null
        } else {
            val shoeTips = FloatArray(13)
            shoeTips[4] = toeNum.toFloat()
            shoeTips[9] = heelNum.toFloat()
            val pnt1 = toe1
            val pnt2 = toe2
            // A point is written only when its count covers it and it is non-null; all other slots
            // stay 0.
            if (toeNum > 0 && pnt1 != null) {
                shoeTips[0] = pnt1.x
                shoeTips[1] = pnt1.y
            }
            if (toeNum > 1 && pnt2 != null) {
                shoeTips[2] = pnt2.x
                shoeTips[3] = pnt2.y
            }

            val pnt3 = heel1
            val pnt4 = heel2
            if (heelNum > 0 && pnt3 != null) {
                shoeTips[5] = pnt3.x
                shoeTips[6] = pnt3.y
            }
            if (heelNum > 1 && pnt4 != null) {
                shoeTips[7] = pnt4.x
                shoeTips[8] = pnt4.y
            }
            shoeTips[10] = bl
            shoeTips[11] = blur
            shoeTips[12] = stdDev
            shoeTips
        }
    }
}
