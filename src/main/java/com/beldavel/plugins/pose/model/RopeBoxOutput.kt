/*
 * Holds one result (timestamp, hand rectangle, class, score, latency) and serializes the hand as
 * an x/y/w/h map.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d

class RopeBoxOutput(
    val ts: Long,
    val hand: Rect2d,
    val cls: Int,
    val score: Float,
    val latency: Long
) {

  fun toJson() = mapOf(
    "ts" to ts,
    "hand" to hand.toJson(),
    "cls" to cls,
    "score" to score,
    "latency" to latency
  )
}
