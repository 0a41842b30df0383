/*
 * Works out the btm-to-up direction and its squared length once, so each getRatio call needs only
 * one dot product and a division.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Point2d

/**
 * 测量尺：计算点在 btm→up 方向上的投影比例
 */
class MrRuler constructor(
    val btm: Point2d,
    val up: Point2d
) {

    private val dir: Point2d = up - btm
    private val distanceSquared: Float = dir.x * dir.x + dir.y * dir.y

    /**
     * btm gives 0 and up gives 1. For example btm (0,0), up (0,2) and pt (5,1) give 2/4 = 0.5.
     */
    fun getRatio(pt: Point2d): Float = (pt - btm).dot(dir) / distanceSquared

}
