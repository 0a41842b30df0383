/*
 * Turns a Detection into a map of its serialised box, label and score.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.myknn.model.Detection

internal fun Detection.toJson(): Map<String, Any> {
    return mapOf(
        "box" to box.toJson(),
        "label" to label,
        "score" to score
    )
}
