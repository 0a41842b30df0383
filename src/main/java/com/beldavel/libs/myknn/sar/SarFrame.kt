/*
 * Shares one board's color and gray images, mapping and quads by reference count, which starts at
 * one; each retain needs a matching release, and the release that brings the count to zero closes
 * both images.
 */
package com.beldavel.libs.myknn.sar

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.util.IOUtils

class SarFrame(
        val bid: Int,
        val ts: Long,
        val rgb: CvImg,
        val gray: CvImg,
        val mapping: SarMapping,
        val quads: List<Quad2d>,
) {
    @Volatile var mRef = 1 // Reference counter

    @Synchronized
    fun refCnt(): Int {
        return mRef
    }

    @Synchronized
    fun retain() {
        mRef++
    }

    @Synchronized
    fun release() {
        mRef--
        if (mRef <= 0) {
            IOUtils.closeQuietly(rgb)
            IOUtils.closeQuietly(gray)
        }
    }
}
