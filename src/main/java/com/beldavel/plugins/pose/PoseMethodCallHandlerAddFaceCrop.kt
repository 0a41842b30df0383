package com.beldavel.plugins.pose

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.plugins.pose.func.face.FaceCrop
import com.beldavel.plugins.pose.func.face.FaceCropMeta

import io.flutter.plugin.common.MethodChannel

/**
 * 添加人脸裁剪框
 */
internal suspend fun PoseMethodCallHandler.runAddFaceCrop(
    frame: CvFrame, meta: FaceCropMeta, camera: PoseCamera, result: MethodChannel.Result
) {
    // Retained by addFaceCrop when it resolved the frame; released in the finally block, so the
    // count balances whether the crop succeeds or throws.
    try {
        val img = frame.rgb()
        // 200x200 output, padded with value 128
        val resize = ResizeOption(200, 200, false, true, true, true, meta.crop, intArrayOf(128))
            .toCropResizePad(img.w, img.h)
        val resized = MykCvJni.cropResizePad(img, resize)
        val fc = FaceCrop(meta, resized)
        camera.addFaceCrop(fc)
        finish(result, null)
    } catch (e: Throwable) {
        // Any failure while reading, cropping or storing reports FACE_004; the retain is still
        // undone below.
        error(result, ErrorCode.FACE_004)
    } finally {
        frame.release()
    }
}
