/*
 * Holds the persons found in one frame, with that frame's size, rotation, timestamp and a latency.
 * toJson flattens them into a string-keyed map, converting each person with its toJson extension.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.model.BhPerson

class BhPersonEvent(
    val persons: List<BhPerson>,
    val meta: CvFrameMeta,
    val latency: Long
) {
    fun toJson(): Map<String, Any?> {
        return mapOf(
            "persons" to persons.map { it.toJson() },
            "width" to meta.width,
            "height" to meta.height,
            "rotate" to meta.rotate,
            "ts" to meta.ts,
            "latency" to latency
        )
    }
}
