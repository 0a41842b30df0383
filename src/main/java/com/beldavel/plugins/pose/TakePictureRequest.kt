/*
 * Single-use capture job that answers a Flutter method call once. It takes an ML Kit frame, makes
 * it upright, optionally crops and downscales it, and writes it as a JPEG. It then replies with
 * the file path, or with an error. The finish flag together with the synchronized method makes any
 * later or concurrent frame a no-op.
 */
package com.beldavel.plugins.pose

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.max

class TakePictureRequest(
    val result: MethodChannel.Result,
    val file: File,
    val crop: Rect?,
    val maxSize: Int?,
) {

    /**
     * Set after the first attempt, whether it succeeded or failed.
     */
    var finish = false

    @Synchronized
    fun takePicture(inputImage: InputImage) {
        if (finish) {
            return
        }
        try {
            var bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(inputImage)
            // The crop rectangle applies to the upright bitmap; bounds outside it throw and end in
            // the error reply.
            crop?.let {
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    it.left,
                    it.top,
                    it.width(),
                    it.height()
                )
            }

            // Only shrinks, keeping aspect ratio. Worked example: with maxSize 1000 and a
            // 4000x3000 bitmap, the ratio is 0.25, giving 1000x750.
            if (maxSize != null && (maxSize < bitmap.width || maxSize < bitmap.height)) {
                val ratio = maxSize.toFloat() / max(bitmap.width, bitmap.height)
                val matrix = Matrix()
                matrix.postScale(ratio, ratio)
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    false
                )
            }

            file.outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
            }

            result.success(file.absolutePath)
        } catch (e: Exception) {
            result.error("takePictureFailed", e.message, null)
        } finally {
            // Set in finally so that a failed frame is not retried and the result is never
            // answered twice.
            finish = true
        }
    }
}
