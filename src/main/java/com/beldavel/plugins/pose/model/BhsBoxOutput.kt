/*
 * Holds a track id with its optional BhsPerson, a crop rectangle and a latency. The file also adds
 * the BhsPerson toJson extension that this class's toJson relies on.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.BhsPerson

class BhsBoxOutput(
    val tid: Int,
    val bhs: BhsPerson?,
    val crop: Rect2d,
    val latency: Long
) {
    /**
     * The bhs key maps to null when no person is present, while crop is always converted.
     */
    fun toJson(): Map<String, Any?> {
        return mapOf(
            "tid" to tid,
            "bhs" to bhs?.toJson(),
            "crop" to crop.toJson(),
            "latency" to latency
        )
    }
}

/**
 * psn is always converted; shoe maps to null when absent.
 */
fun BhsPerson.toJson(): Map<String, Any?> {
    return mapOf(
        "psn" to this.psn.toJson(),
        "shoe" to this.shoe?.toJson()
    )
}
