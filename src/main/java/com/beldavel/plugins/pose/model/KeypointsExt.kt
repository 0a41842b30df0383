/*
 * Flattens exactly 17 keypoints into 51 floats.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.myknn.model.KeyPoints

fun KeyPoints.toFloatList(x: Float = 0f, y: Float = 0f, crp: CropResizePad? = null): List<Float> =
    if (points.isEmpty() || points.size != 17) {
        emptyList()
    } else {
        val data = Array(51) { 0f }
        for ((i, p) in points.withIndex()) {
            val id = i * 3
            // Without crp the raw coordinate is kept. Point 2 fills indices 6, 7 and 8 as x, y and
            // score.
            val px = crp?.run { revertX(p.x) } ?: p.x
            val py = crp?.run { revertY(p.y) } ?: p.y
            data[id] = px + x
            data[id + 1] = py + y
            data[id + 2] = p.score
        }
        data.asList()
    }
