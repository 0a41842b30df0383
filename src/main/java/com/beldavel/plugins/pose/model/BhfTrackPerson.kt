/*
 * Describes one tracked person with a track id, timestamps, counters, a size, a body detection and
 * optional head and face detections.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.myknn.model.Detection

class BhfTrackPerson(
    val id: Int,
    val ts: Long,
    val sts: Long,      //  person's state start time
    val age: Int,
    val since: Int,
    val width: Float,
    val height: Float,

    val body: Detection,
    val head: Detection?,
    val face: Detection?,
) {
    /**
     * Keys match the field names. Head and face stay in the map with null values when those
     * detections are missing, so readers see every key each time.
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
            "head" to head?.toJson(),
            "face" to face?.toJson(),
        )
    }
}
