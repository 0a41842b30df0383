/*
 * Wraps the NanoDet native detector: construction initialises it with assets and a GPU flag, and
 * detect runs it on a bitmap with the fixed THRESHOLD and NMS values.
 */
package com.beldavel.plugins.pose.func

import android.content.res.AssetManager
import android.graphics.Bitmap
import com.beldavel.libs.nanodet.DetBox
import com.beldavel.libs.nanodet.NanoDet

class NanoDetector(assets: AssetManager, useGpu: Boolean) {
    companion object {
        const val THRESHOLD = 0.4
        const val NMS = 0.6
    }

    /**
     * NanoDet is called statically, so every new instance initialises it again.
     */
    init {
        NanoDet.init(assets, useGpu)
    }

    fun detect(bitmap: Bitmap): Array<DetBox> = NanoDet.detect(bitmap, THRESHOLD, NMS)
}
