/*
 * Converts a person to a map holding its body and its head, where head maps to null when absent.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.myknn.model.BhPerson

fun BhPerson.toJson(): Map<String, Any?> {
    return mapOf(
        "body" to this.body.toJson(),
        "head" to this.head?.toJson(),
    )
}
