/*
 * Joins a ball box and a person box with frame metadata and latency.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta

class MedballEvent(
    val ball: DetBoxOutput,
    val person: BhsBoxOutput,
    val meta: CvFrameMeta,
    val latency: Long
) {

    /**
     * width, height, rotate and ts are lifted from meta into the top-level map.
     */
    fun toJson(): Map<String, Any?> = mapOf(
        "ball" to ball.toJson(),
        "person" to person.toJson(),
        "width" to meta.width,
        "height" to meta.height,
        "rotate" to meta.rotate,
        "ts" to meta.ts,
        "latency" to latency
    )

}
