/*
 * Pairs a ball detection and a person box with frame metadata and latency, for export as a map.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta

class VolleyballEvent(
    val ball: DetBoxOutput,
    val person: FhbBoxOutput,
    val meta: CvFrameMeta,
    val latency: Long,
) {

    /**
     * Each box nests its own toJson map, while frame fields sit flat at the top level.
     */
    fun toJson(): Map<String, Any> {
        return mapOf<String, Any>(
            "ball" to ball.toJson(),
            "person" to person.toJson(),
            "width" to meta.width,
            "height" to meta.height,
            "rotate" to meta.rotate,
            "ts" to meta.ts,
            "latency" to latency
        )
    }
}
