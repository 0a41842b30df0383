/*
 * Pairs BhPerson results found in one crop rectangle with its tid and latency, turning them into a
 * map through their toJson methods.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.BhPerson

class FhbBoxOutput(
    val tid: Int,
    val dets: List<BhPerson>,
    val crop: Rect2d,
    val latency: Long,
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "tid" to tid,
            "dets" to dets.map { it.toJson() },
            "crop" to crop.toJson(),
            "latency" to latency
        )
    }
}
