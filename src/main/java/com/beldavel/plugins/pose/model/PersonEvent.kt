/*
 * Carries detected persons with the frame's size, rotation, timestamp and a latency, and flattens
 * them into one map, converting each person through its own toJson.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.model.Detection

class PersonEvent(
    val persons: List<Detection>,
    val meta: CvFrameMeta,
    val latency: Long
) {

  fun toJson() = mapOf(
    "persons" to persons.map { it.toJson() },
    "width" to meta.width,
    "height" to meta.height,
    "rotate" to meta.rotate,
    "ts" to meta.ts,
    "latency" to latency
  )
}
