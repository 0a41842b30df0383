/*
 * Records one shoe measurement at a timestamp with its cropped image, which release closes when
 * the measure is done.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.geometry.Rect2d

class JumpMeasure(
    val ts: Long,
    val shoe: JumpShoe,
    val crop: CvImg,
    val cropRect: Rect2d,
) {
    var landTs: Long = ts

    fun trend(last: JumpMeasure): JumpTrend {
        val bl0 = shoe.info.bl
        val bl1 = last.shoe.info.bl
        val diff = bl0 - bl1
        // A bl that falls by more than 3 from last is UP and one that rises by more than 3 is
        // DOWN; for example, 10 against 15 gives -5, so UP.
        return if (diff < -3) JumpTrend.UP
        else if (diff > 3) JumpTrend.DOWN
        else JumpTrend.STAY
    }

    fun str(): String {
        return "{ ts: ${ts}, bl: ${shoe.info.bl}, heel: ${shoe.info.heel1?.x}x${shoe.info.heel1?.y}, heelDist: ${shoe.heelDist}}"
    }

    fun release() {
        crop.close()
    }
}
