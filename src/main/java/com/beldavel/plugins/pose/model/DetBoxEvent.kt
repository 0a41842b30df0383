/*
 * Wraps a frame's detections with its width, height, rotation, timestamp and latency, and flattens
 * everything into a map through each detection's toJson extension.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.model.Detection

class DetBoxEvent(
    val dets: List<Detection>,
    val meta: CvFrameMeta,
    val latency: Long
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "dets" to dets.map { it.toJson() },
            "width" to meta.width,
            "height" to meta.height,
            "rotate" to meta.rotate,
            "ts" to meta.ts,
            "latency" to latency
        )
    }
}
