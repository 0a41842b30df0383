/*
 * Bundles per-box pose outputs with the frame's size, rotation and timestamp plus a latency, and
 * flattens them into one string-keyed map.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta

class MultiPoseEvent(
  val boxes: List<PoseBoxOutput>,
  val meta: CvFrameMeta,
  val latency: Long
) {

  fun toJson() = mapOf(
    "boxes" to boxes.map { it.toJson() },
    "width" to meta.width,
    "height" to meta.height,
    "rotate" to meta.rotate,
    "ts" to meta.ts,
    "latency" to latency
  )

}
