/*
 * Bundles a jump area, hip and ankle start and end timestamps, and shoe boxes.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.jump.JumpArea

class JumpMeasureInput(
    val area: JumpArea,
    val hipStartTs: Long,
    val ankleStartTs: Long,
    val ankleEndTs: Long,
    val hipEndTs: Long,
    val boxes: List<ShoeInput>
)
