/*
 * Holds one jump-touch-box measurement with its timestamp, ratio, latency and optional hand
 * detection, region and crop; toOutput leaves out the crop, which only release closes.
 */
package com.beldavel.plugins.pose.func

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.plugins.pose.model.JumpTouchBoxOutput

class JumpTouchBoxMeasure(
    val ts: Long,
    val ratio: Float,
    val latency: Long,
    private val hand: Detection? = null,
    private val roi: Rect2d? = null,
    val crop: CvImg? = null
) {
    fun release() {
        crop?.close()
    }

    fun toOutput() = JumpTouchBoxOutput(
        ts,
        ratio,
        latency,
        hand,
        roi
    )
}
