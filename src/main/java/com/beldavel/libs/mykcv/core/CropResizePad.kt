/*
 * Records how a source image is cropped, scaled and padded into a destination, and maps
 * destination coordinates back to the source.
 */
package com.beldavel.libs.mykcv.core

import android.graphics.Rect
import android.util.Size
import com.beldavel.libs.mykcv.CvImg

class CropResizePad(
    var crop: Rect,
    var resize: Size,
    var pad: Pad,
    var padVal: IntArray? = null,
    var sx: Float,
    var sy: Float
) {
    fun getDstWidth(): Int = resize.width + pad.left + pad.right
    fun getDstHeight(): Int = resize.height + pad.top + pad.bottom

    /**
     * 将目标图像中的X坐标映射回原图像坐标
     */
    fun revertX(x: Float): Float = (x - pad.left) / sx + crop.left

    /**
     * 将目标图像中的Y坐标映射回原图像坐标
     */
    fun revertY(y: Float): Float = (y - pad.top) / sy + crop.top

    companion object {
        /**
         * Letterboxes the whole image into 640x384 with pad value 114; e.g. 1280x720 scales by 0.5
         * to 640x360, with 12 rows padded above and below.
         */
        fun to640x384(src: CvImg): CropResizePad {
            return ResizeOption(
                640, 384,
                exact = true,
                keepRatio = true,
                allowScaleUp = true,
                center = true,
                padVal = intArrayOf(114)
            )
                .toCropResizePad(src.w, src.h)
        }
    }
}
