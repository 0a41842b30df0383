/*
 * Flattens pose landmarks into a fixed 132-float list with four slots per landmark type; an empty
 * pose yields an empty list, and absent landmarks stay zero.
 */
package com.beldavel.plugins.pose

import com.google.mlkit.vision.pose.Pose

fun Pose.toFloatList(): List<Float> {
    if (allPoseLandmarks.isEmpty()) {
        return emptyList()
    }
    // 4 values (x, y, z, in-frame likelihood) per landmark type
    val data = Array(132) { 0f }
    for (lm in allPoseLandmarks) {
        // Worked example: landmark type 2 fills indices 8 to 11.
        val index = lm.landmarkType * 4
        val pos = lm.position3D
        data[index] = pos.x
        data[index + 1] = pos.y
        data[index + 2] = pos.z
        data[index + 3] = lm.inFrameLikelihood
    }
    return data.asList()
}
