/*
 * Flattens exactly 33 landmarks into 132 floats.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.myknn.model.Landmarks

fun Landmarks.toFloatList(x: Float = 0f, y: Float = 0f, crp: CropResizePad? = null): List<Float> =
    if (points.isEmpty() || points.size != 33) {
        emptyList()
    } else {
        val data = Array(132) { 0f }
        for ((i, p) in points.withIndex()) {
            val id = i * 4
            // Only x and y are reverted and shifted. Landmark 1 fills indices 4 to 7 as x, y, z
            // and presence.
            val px = crp?.run { revertX(p.x) } ?: p.x
            val py = crp?.run { revertY(p.y) } ?: p.y
            data[id] = px + x
            data[id + 1] = py + y
            data[id + 2] = p.z
            data[id + 3] = p.presence
        }
        data.asList()
    }
