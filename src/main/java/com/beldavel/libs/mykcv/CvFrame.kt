/*
 * Defines a reference-counted frame that exposes metadata and RGB or BGR images, with its
 * timestamp read from the metadata.
 */
package com.beldavel.libs.mykcv

interface CvFrame {
    fun ts(): Long = meta().ts

    fun meta(): CvFrameMeta
    fun rgb(): CvImg
    fun bgr(): CvImg

    fun refCnt(): Int
    fun retain()
    fun release()
}
