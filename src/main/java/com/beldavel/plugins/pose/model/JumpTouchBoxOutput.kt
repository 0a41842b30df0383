/*
 * Result for one box with its ratio and latency. hand and roi default to null.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.Detection

class JumpTouchBoxOutput(
    val ts: Long,
    val ratio: Float,
    val latency: Long,
    val hand: Detection? = null,
    val roi: Rect2d? = null,
) {

    /**
     * Absent hand or roi are written as null values, not left out.
     */
    fun toJson(): Map<String, Any?> = mapOf(
        "ts" to ts,
        "ratio" to ratio,
        "latency" to latency,
        "hand" to hand?.toJson(),
        "roi" to roi?.toJson()
    )

}
