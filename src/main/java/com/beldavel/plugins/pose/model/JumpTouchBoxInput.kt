/*
 * Pairs a timestamp with the crop rectangle for a single box.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d

class JumpTouchBoxInput(
    val ts: Long,
    val crop: Rect2d
)
