/*
 * Overall touch result. toJson nests each box's map in list order.
 */
package com.beldavel.plugins.pose.model

class JumpTouchOutput(
    val bid: Int,
    val ts: Long,
    val ratio: Float,
    val cropPath: String?,
    val boxes: List<JumpTouchBoxOutput>,
    val latency: Long
) {

    fun toJson(): Map<String, Any?> = mapOf(
        "bid" to bid,
        "ts" to ts,
        "ratio" to ratio,
        "cropPath" to cropPath,
        "boxes" to boxes.map { it.toJson() },
        "latency" to latency
    )


}
