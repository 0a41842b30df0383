/*
 * Collects one board's results at one timestamp: optional pose, distance and peak, hand detections
 * and messages.
 */
package com.beldavel.libs.myknn.sar

import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.YOLOPose

class SarBoxResult(
    val bid: Int,
    val ts: Long,
    val pose: YOLOPose?,
    val dist: SarDistance?,
    val peak: SarPeak?,
    val hands: List<Detection>,
    val msgs: List<String>,
)
