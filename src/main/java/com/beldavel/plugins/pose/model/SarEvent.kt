/*
 * Converts box results and their nested distance, peak and image data into string-keyed maps.
 * SarEvent.toJson wraps the converted results with the frame's size, rotation, timestamp and
 * latency. Each result's map in turn nests the converted pose, distance and peak, and each peak
 * nests its images map.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.model.SarBlobInfo
import com.beldavel.libs.myknn.sar.SarBoxResult
import com.beldavel.libs.myknn.sar.SarDistance
import com.beldavel.libs.myknn.sar.SarPeak
import com.beldavel.libs.myknn.sar.SarPeakImages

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

fun SarDistance.toJson(): Map<String, Any?> {
    return mapOf(
        "ts" to ts,
        "fingertip" to fingertip,
        "dist" to dist,
        "off" to off,
    )
}

fun SarPeakImages.toJson(): Map<String, Any?> {
    // The image fields are placed in the map as they are, without conversion.
    return mapOf(
        "peakImg" to peakImg,
        "srcImg" to srcImg,
        "bgImg" to bgImg,
        "diffImg" to diffImg,
    )
}

fun SarPeak.toJson(): Map<String, Any?> {
    // A null cur is kept as a null value under the cur key.
    return mapOf(
        "bid" to bid,
        "bgTs" to bgTs,
        "motTs" to motTs,

        "enterTs" to enterTs,
        "reachTs" to reachTs,
        "leaveTs" to leaveTs,

        "reachDist" to reachDist,

        "images" to images.toJson(),
        "cur" to this.cur?.toJson()
    )
}

fun SarBoxResult.toJson(): Map<String, Any?> {
    // A null pose, dist or peak becomes a null entry rather than a missing key, and each hand goes
    // through its own toJson.
    return mapOf(
        "bid" to bid,
        "ts" to ts,

        "pose" to pose?.toJson(),
        "dist" to dist?.toJson(),
        "peak" to peak?.toJson(),

        "hands" to hands.map { it.toJson() },
    )
}

fun SarBlobInfo.toJson(): Map<String, Any?> {
    // Each line is converted through its own toJson, and rtl and code are passed through
    // unchanged.
    return mapOf(
        "code" to code,
        "rtl" to rtl,
        "lines" to lines.map { it.toJson() }
    )
}
