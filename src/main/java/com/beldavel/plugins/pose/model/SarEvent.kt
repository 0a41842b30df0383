package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.sar.SarBoxResult

/**
 * Uses the same frame keys as the other events. Each result serializes itself.
 */
class SarEvent(
    val results: List<SarBoxResult>,
    val meta: CvFrameMeta,
    val latency: Long,
) {

  fun toJson() = mapOf(
    "results" to results.map { it.toJson() },
    "width" to meta.width,
    "height" to meta.height,
    "rotate" to meta.rotate,
    "ts" to meta.ts,
    "latency" to latency
  )
}
