/*
 * Flattens a DetBox into a map: a nested x, y, w, h box, plus label and score.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.nanodet.DetBox

internal fun DetBox.toJson(): Map<String, Any> {
    return mapOf(
        "box" to mapOf(
            "x" to x,
            "y" to y,
            "w" to w,
            "h" to h,
        ),
        "label" to label,
        "score" to score
    )
}
