/*
 * One text detection: a polygon of points, a label and a float score.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Point2d

class OcrDetBox(
    val points: List<Point2d>,
    val label: String,
    val score: Float
)
