/*
 * Wraps an android.media.Image and a rotation value as an ImageProxy. Width, height and timestamp
 * are read from the image on each call, and close releases the image.
 */
package com.beldavel.plugins.pose

import android.media.Image

data class RawImageProxy(
    val mImage: Image,
    val mRotationDegrees: Int
) : ImageProxy {
    override fun getImage(): Image {
        return mImage
    }

    override fun getWidth(): Int {
        return mImage.width
    }

    override fun getHeight(): Int {
        return mImage.height
    }

    override fun getTimestamp(): Long {
        return mImage.timestamp
    }

    override fun getRotationDegrees(): Int {
        return mRotationDegrees
    }

    override fun close() {
        mImage.close()
    }
}
