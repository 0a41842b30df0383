/*
 * Converts a YOLOPose into its detection map and pose float list.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.myknn.model.YOLOPose

fun YOLOPose.toJson(): Map<String, Any?> {
    return mapOf(
        "det" to det.toJson(),
        "pose" to pose.toFloatList()
    )
}
