/*
 * Jump result: heel and toe distances, two timestamps, optional crop path.
 */
package com.beldavel.plugins.pose.model

class JumpMeasureOutput(
    val heelDist: Float,
    val toeDist: Float,
    val msTs: Long,
    val landTs: Long,
    val cropPath: String?,
)
