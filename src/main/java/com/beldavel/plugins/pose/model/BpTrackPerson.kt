/*
 * Describes one tracked person with a track id, timestamps, counters, a size, a body detection and
 * a pose, and toJson flattens them into a map.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.YOLOPose

class BpTrackPerson(
    val id: Int,
    val ts: Long,
    val sts: Long,      //  person's state start time
    val age: Int,
    val since: Int,
    val width: Float,
    val height: Float,

    val body: Detection,
    val pose: YOLOPose
) {
    /**
     * Map keys match the field names, and unlike the head and face variant, body and pose are both
     * required, so each is always converted.
     */
    fun toJson(): Map<String, Any?> {
        return mapOf(
            "id" to id,
            "ts" to ts,
            "sts" to sts,
            "age" to age,
            "since" to since,
            "width" to width,
            "height" to height,
            "body" to body.toJson(),
            "pose" to pose.toJson(),
        )
    }
}
