/*
 * Combines one frame's ball and person results with frame size, rotation, timestamp and latency
 * into one nested map for serialisation.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta

class FootballEvent(
    val ball: DetBoxOutput,
    val person: FhbBoxOutput,
    val meta: CvFrameMeta,
    val latency: Long
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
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
