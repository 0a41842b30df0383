/*
 * Loads the photo into a frame and has the face embedding analyzer compute its embedding. It
 * answers the Flutter call with the embedding as JSON, or an empty string if the result is null.
 */
package com.beldavel.plugins.pose

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.RawCvFrame
import com.beldavel.libs.mykcv.util.JSON

import io.flutter.plugin.common.MethodChannel

/**
 * 计算人脸向量
 */
internal suspend fun PoseMethodCallHandler.runCalcFaceEmbed(
    photoPath: String, embedPath: String, result: MethodChannel.Result
) {
    var frame: CvFrame? = null
    try {
        frame = RawCvFrame.ofPath(photoPath, 0L)
        val embed = mFaceEmbedAnalyzer.calcFaceEmbed(frame, embedPath, photoPath)
        finish(result, embed?.let { JSON.stringify(it) } ?: "")
    } catch (e: Throwable) {
        error(result, ErrorCode.FACE_001)
    } finally {
        // The frame stays null if loading threw, hence the safe call.
        frame?.release()
    }
}
