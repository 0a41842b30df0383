/*
 * Holds a timestamp and a four-value ROI, passed to Rect2d in list order; any other size throws.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d

class ShoeInput(val ts: Long, val roi: List<Float>) {

    fun toRect2d(): Rect2d {
        require(roi.size == 4) {
            "roi must be [left, top, right, bottom]"
        }
        return Rect2d(roi[0], roi[1], roi[2], roi[3])
    }
}
