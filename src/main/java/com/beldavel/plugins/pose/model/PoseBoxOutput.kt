/*
 * Holds one pose result (tid, flat float pose list, crop rectangle, latency) and serializes the
 * crop through Rect2d.toJson.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d

class PoseBoxOutput(
    val tid: Int,
    val pose: List<Float>,
    val crop: Rect2d,
    val latency: Long
) {

  fun toJson() = mapOf(
      "tid" to tid,
      "pose" to pose,
      "crop" to crop.toJson(),
      "latency" to latency
  )
}
