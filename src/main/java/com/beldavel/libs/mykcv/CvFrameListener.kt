/*
 * Functional callback interface, usable as a Kotlin lambda, that receives one CvFrame per onFrame
 * call.
 */
package com.beldavel.libs.mykcv

fun interface CvFrameListener {
    fun onFrame(frame: CvFrame)
}
