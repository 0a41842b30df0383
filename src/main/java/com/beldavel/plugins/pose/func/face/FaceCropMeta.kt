/*
 * Timestamp, track id, crop box, quality and cross flag for one face crop, ordered so better crops
 * sort first.
 */
package com.beldavel.plugins.pose.func.face

import com.beldavel.libs.mykcv.geometry.Rect2d

class FaceCropMeta(
    val ts: Long,
    val tid: Int,
    val crop: Rect2d,
    val quality: Float,
    // 是否有穿越淘汰线
    val cross: Boolean,
) : Comparable<FaceCropMeta> {
    /**
     * Equal cross and equal quality compare as 0 whatever ts or crop hold, so a sorted set keeps
     * only one of them.
     */
    override fun compareTo(other: FaceCropMeta): Int {
        return if (this.cross == other.cross) {
            // 质量越高越优先
            other.quality.compareTo(this.quality)
        } else if (this.cross) {
            // 穿越越高越优先
            -1
        } else {
            // 没穿越的质量再高也靠后
            1
        }
    }
}
