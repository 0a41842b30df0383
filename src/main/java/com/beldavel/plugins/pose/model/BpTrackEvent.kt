/*
 * Holds one frame's pose tracks with the frame size, rotation, timestamp and a latency, and toJson
 * turns them into a string-keyed map, converting each track with its own toJson.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta

class BpTrackEvent(
    val tracks: List<BpTrackPerson>,
    val meta: CvFrameMeta,
    val latency: Long
) {
    fun toJson(): Map<String, Any?> {
        return mapOf(
            "tracks" to tracks.map { it.toJson() },
            "width" to meta.width,
            "height" to meta.height,
            "rotate" to meta.rotate,
            "ts" to meta.ts,
            "latency" to latency
        )
    }
}
