/*
 * Loads the image at path and searches it with the face embedding analyzer against the single
 * given meta MD5. It replies with JSON, an empty string for a null result, or FACE_003.
 */
package com.beldavel.plugins.pose

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.RawCvFrame
import com.beldavel.libs.mykcv.util.JSON

import io.flutter.plugin.common.MethodChannel

/**
 * 搜索
 */
internal suspend fun PoseMethodCallHandler.runSearchFace(path: String, metaMd5: String, result: MethodChannel.Result) {
    var frame: CvFrame? = null
    try {
        frame = RawCvFrame.ofPath(path, 0L)
        val res = mFaceEmbedAnalyzer.searchFace(frame, setOf(metaMd5))
        finish(result, res?.let { JSON.stringify(it) } ?: "")
    } catch (e: Throwable) {
        error(result, ErrorCode.FACE_003)
    } finally {
        frame?.release()
    }
}
