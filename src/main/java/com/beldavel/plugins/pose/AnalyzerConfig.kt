/*
 * Pairs an analyzer mode with optional boxes and a minDt value, with shared POSE and NONE presets.
 */
package com.beldavel.plugins.pose

import com.beldavel.plugins.pose.model.DetBoxInput

class AnalyzerConfig(
    val mode: AnalyzerMode,
    val boxes: List<DetBoxInput>? = null,
    val minDt: Int = 0
) {
    /**
     * NONE yields 0 and any other mode yields 1.
     */
    fun taskCount(): Int = if (AnalyzerMode.NONE == mode) 0 else 1

    companion object {
        val sDefault = AnalyzerConfig(AnalyzerMode.POSE)
        val sNone = AnalyzerConfig(AnalyzerMode.NONE)
    }
}
