/*
 * Writes a line as a map of its two endpoints, p1 and p2.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Line2d

fun Line2d.toJson(): Map<String, Any?> = mapOf(
    "p1" to p1.toJson(),
    "p2" to p2.toJson()
)
