/*
 * Pairs a cropped image with its metadata; ordering follows the metadata, and close releases the
 * image quietly.
 */
package com.beldavel.plugins.pose.func.face

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.util.IOUtils

class FaceCrop(
    val meta: FaceCropMeta,
    val img: CvImg,
) : Comparable<FaceCrop>, AutoCloseable {
    override fun compareTo(other: FaceCrop): Int {
        return this.meta.compareTo(other.meta)
    }

    override fun close() {
        IOUtils.closeQuietly(img)
    }
}
