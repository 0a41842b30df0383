/*
 * Describes a target size and resize policy, and computes from it a CropResizePad. That result
 * holds the clipped crop, the per-axis scale, the rounded resized size, and the padding that fills
 * the rest when exact output is requested. letterbox presets the policy that keeps the aspect
 * ratio and centers the image inside padding.
 */
package com.beldavel.libs.mykcv.core

import android.graphics.Rect
import android.util.Size
import com.beldavel.libs.mykcv.geometry.Rect2d
import kotlin.math.roundToInt

class ResizeOption(
    var dstW: Int,
    var dstH: Int,
    var exact: Boolean = false,
    var keepRatio: Boolean = false,
    var allowScaleUp: Boolean = true,
    var center: Boolean = false,
    var crop: Rect2d? = null,
    var padVal: IntArray? = null
) {
    companion object {
        /** Letterbox: keep ratio, center and pad to (w,h). */
        fun letterbox(
            dstW: Int,
            dstH: Int,
            padVal: IntArray? = intArrayOf(114, 114, 114),
            crop: Rect2d? = null
        ): ResizeOption {
            return ResizeOption(
                dstW, dstH,
                exact = true,
                keepRatio = true,
                allowScaleUp = true,
                center = true,
                crop = crop,
                padVal = padVal
            )
        }
    }

    fun toCropResizePad(inW: Int, inH: Int): CropResizePad {
        var x = 0
        var y = 0
        var srcW = inW
        var srcH = inH

        // 处理crop
        if (crop != null && !crop!!.isEmpty()) {
            x = maxOf(0, crop!!.left.toInt())
            y = maxOf(0, crop!!.top.toInt())
            srcW = minOf(srcW, crop!!.right.toInt())
            srcH = minOf(srcH, crop!!.bottom.toInt())
        }

        val cw = srcW - x
        val ch = srcH - y
        var sx = dstW.toFloat() / cw.toFloat()
        var sy = dstH.toFloat() / ch.toFloat()

        // The aspect ratio is kept by using the smaller scale on both axes, so the result fits
        // inside dstW x dstH.
        if (keepRatio) {
            val s = minOf(sx, sy)
            sx = s
            sy = s
        }
        if (!allowScaleUp) {
            sx = minOf(sx, 1.0f)
            sy = minOf(sy, 1.0f)
        }

        val resizedW = (cw * sx).roundToInt()
        val resizedH = (ch * sy).roundToInt()

        val pad = Pad(0, 0, 0, 0)
        if (exact) {
            val dw = dstW - resizedW
            val dh = dstH - resizedH
            if (center) {
                // Subtracting 0.1 rounds exact halves down, so odd leftovers go mostly to the
                // right or bottom, and a computed 1 becomes 0; e.g. dw 3 gives 1.4, rounds to 1,
                // so left is 0 and right is 3.
                var left = (dw * 0.5 - 0.1).roundToInt()
                var top = (dh * 0.5 - 0.1).roundToInt()
                if (left == 1) left = 0
                if (top == 1) top = 0
                pad.left = left
                pad.top = top
                pad.right = dw - pad.left
                pad.bottom = dh - pad.top
            } else {
                pad.left = 0
                pad.top = 0
                pad.right = dw
                pad.bottom = dh
            }
        }

        return CropResizePad(
            Rect(x, y, x + cw, y + ch),
            /* resize = */
            Size(resizedW, resizedH),
            pad, padVal, sx, sy
        )
    }
}
