/*
 * Passes the exam face-crop search for tid, ts and the MD5 set to the camera. It replies with
 * JSON, an empty string for null, or FACE_006 if anything throws.
 */
package com.beldavel.plugins.pose

import com.beldavel.libs.mykcv.util.JSON

import io.flutter.plugin.common.MethodChannel

/**
 * 搜索本次考试人脸
 */
internal suspend fun PoseMethodCallHandler.runSearchExamFaceCrop(
    camera: PoseCamera, tid: Int, ts: Long, md5s: Set<String>, path: String?, result: MethodChannel.Result
) {
    try {
        val res = camera.searchExamFaceCrop(tid, ts, md5s, path)
        finish(result, res?.let { JSON.stringify(it) } ?: "")
    } catch (e: Throwable) {
        error(result, ErrorCode.FACE_006)
    }
}
