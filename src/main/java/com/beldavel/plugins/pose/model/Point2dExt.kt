/*
 * Converts a point into a map with keys x and y.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Point2d

fun Point2d.toJson() = mapOf("x" to x, "y" to y)
