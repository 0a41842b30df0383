/*
 * Runs eye-patch detection on camera frames using two RKNN models, an eye-patch detector and a
 * face detector, which are loaded only on RK3588 devices. Loading happens lazily on the first
 * detect call and is serialized by a mutex. Detect hands the frame's RGB data and both model
 * handles to EyePatchPipeline, and returns null when either model is missing. Close releases both
 * handles.
 */
package com.beldavel.plugins.pose.func

import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.myknn.pipe.EyePatchInput
import com.beldavel.libs.myknn.pipe.EyePatchOutput
import com.beldavel.libs.myknn.pipe.EyePatchPipeline
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkScrfdJni
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni
import com.beldavel.plugins.pose.utils.SystemInfo

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EyePatchAnalyzer(val analyzerContext: AnalyzerContext) :AutoCloseable {

    companion object {
        const val TAG = "EyePatchAnalyzer"
    }
    /**
     * Lets concurrent first callers load each model at most once. The loaded flag is checked
     * before the lock as a fast path and again inside it.
     */
    private val loadMutex = Mutex()
    @Volatile private var closed = false
    @Volatile private var loaded = false
    private var mUseRk = false
    @Volatile private var mEyeJni: RkYOLOv8Jni? = null
    @Volatile private var mFaceJni: RkScrfdJni? = null

    suspend fun load() {
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return
            mUseRk = SystemInfo.isRk3588()
            Log.i(TAG, "use rknn: $mUseRk")
            if (mUseRk) {
                if (mEyeJni == null) {
                    try {
                        mEyeJni = RkModels.yolov8(analyzerContext.activity, RkModelFiles.eyepatch_128x128)
                        Log.i(TAG, "RkEyePatchJni inited")
                    } catch (t: Throwable) {
                        // A failed init leaves this handle null, so detect returns null for every
                        // frame while the error is reported once through analyzerContext.
                        mEyeJni = null
                        Log.e(TAG, "RkEyePatchJni init error: $t")
                        analyzerContext.sendModelLoadError("眼罩检测模型")
                    }
                }
                if (mFaceJni == null) {
                    try {
                        mFaceJni = RkModels.scrfd(analyzerContext.activity, RkModelFiles.scrfd_320)
                        Log.i(TAG, "RkScrfdJni 320 inited")
                    } catch (t: Throwable) {
                        mFaceJni = null
                        Log.e(TAG, "RkScrfdJni 320 init error: $t")
                        analyzerContext.sendModelLoadError("人脸检测模型")
                    }
                }
            }
            // Set even on non-RK devices or after a failed init, so later calls never retry
            // loading.
            loaded = true
        }
    }
    suspend fun detect(frame: CvFrame, input: EyePatchInput): EyePatchOutput? {
        if (closed) return null
        if (!loaded) load()
        // Both models are required, so if either is absent there is no partial result.
        val eye = mEyeJni ?: return null
        val face = mFaceJni ?: return null
        return EyePatchPipeline.detect(input, frame.rgb(), eye, face)
    }

    override fun close() {
        // Closed is never reset, so detect returns null for good once close has run.
        closed = true
        IOUtils.closeQuietly(mEyeJni);mEyeJni = null
        IOUtils.closeQuietly(mFaceJni);mFaceJni = null
        loaded = false
    }
}
