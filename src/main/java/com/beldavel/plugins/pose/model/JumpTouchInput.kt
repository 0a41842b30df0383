/*
 * Bundles bid, the btm and up points, the per-box inputs and an optional crop path.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Point2d

class JumpTouchInput(
    val bid: Int,
    val btm: Point2d,
    val up: Point2d,
    val boxes: List<JumpTouchBoxInput>,
    val cropPath: String?,
)
