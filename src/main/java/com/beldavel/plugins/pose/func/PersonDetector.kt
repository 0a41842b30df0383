/*
 * Finds people in a camera frame. On first use it picks one of two backends: an RKNN YOLOv8 model
 * when SystemInfo reports an RK3588, or a NanoDet detector otherwise. doDetect moves the work onto
 * the analyzer context's default dispatcher. process then loads the chosen model once and passes
 * the frame's RGB data to that backend, which keeps only person detections. A failed load is
 * reported through the analyzer context and leaves that backend null, so later calls return empty
 * lists.
 */
package com.beldavel.plugins.pose.func

import android.content.res.AssetManager
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni
import com.beldavel.plugins.pose.utils.SystemInfo

import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersonDetector(val analyzerContext: AnalyzerContext) : AutoCloseable {
    companion object {
        const val TAG = "PersonDetector"
        fun createNanoDetector(assets: AssetManager): NanoDetector {
            return NanoDetector(
                assets,
                false
            )
        }
    }

    @Volatile
    private var closed: Boolean = false

    @Volatile
    private var loaded: Boolean = false
    private val loadMutex: Mutex = Mutex()

    private var mUseRk: Boolean = false
    private var mDetector: NanoDetector? = null
    private var mPsnJni: RkYOLOv8Jni? = null

    /**
     * Checks once without the lock and again inside it, so concurrent first calls load the model
     * only once.
     */
    private suspend fun load() {
        if (loaded) return

        loadMutex.withLock {
            if (loaded) return
            // Fixes the backend for the detector's lifetime, because the choice is made only on
            // the first successful pass through the lock.
            mUseRk = SystemInfo.isRk3588()
            Log.i("MultiPoseDetector", "use rknn: $mUseRk")

            if (!mUseRk) {
                if (mDetector == null) try {
                    mDetector = createNanoDetector(analyzerContext.activity.assets)
                    Log.i("FrameAnalyzer", "NanoDet loaded")
                } catch (t: Throwable) {
                    mDetector = null
                    Log.e("FrameAnalyzer", "NanoDet init error: $t")
                    // A load error is reported to the analyzer context instead of thrown, so the
                    // caller of doDetect still gets an empty list.
                    analyzerContext.sendModelLoadError("人体检测模型")
                }
            } else {
                if (mPsnJni == null) try {
                    mPsnJni = RkModels.yolov8(
                        analyzerContext.activity,
                        RkModelFiles.yolov8n_640x384
                    )
                    Log.i("FrameAnalyzer", "RkYOLOv8Jni loaded")
                } catch (t: Throwable) {
                    mPsnJni = null
                    Log.e("FrameAnalyzer", "RkYOLOv8Jni init error: $t")
                    analyzerContext.sendModelLoadError("人体检测模型")
                }
            }

            // Set even after a failed load, so a broken model is never retried and process keeps
            // returning empty lists.
            loaded = true
        }
    }

    suspend fun doDetect(frame: CvFrame): List<Detection> {
        return withContext(analyzerContext.defaultDispatcher) {
            process(frame)
        }
    }

    private suspend fun process(frame: CvFrame?): List<Detection> {
        if (frame == null) return emptyList()
        // Returns before load(), so a closed detector never starts loading a model.
        if (closed) return emptyList()

        load()

        if (mUseRk) {
            val psnJni = mPsnJni ?: return emptyList()
            return doDetectByRknn(psnJni, frame)
        } else {
            val detector = mDetector ?: return emptyList()
            return doDetectByNano(detector, frame)
        }
    }

    private fun doDetectByRknn(
        psnJni: RkYOLOv8Jni,
        frame: CvFrame,
    ): List<Detection> {
        val result = psnJni.forward(
            frame.rgb(),
            0.35f,
            0.5f,
        )
        // class 0 is "person"
        return result.filter {
            it.cls == 0
        }
    }

    private fun doDetectByNano(
        detector: NanoDetector,
        frame: CvFrame
    ): List<Detection> {
        // The NanoDet path needs a Bitmap. It is recycled in finally, so its memory is freed even
        // if detect throws.
        val bitmap = MykCvJni.toBitmap(frame.rgb())
        try {
            val result = detector.detect(bitmap)
            return result
                .filter { "person" == it.label }
                .map {
                    // Maps each NanoDet result into the shared Detection type, building the box
                    // from left, top, width and height.
                    Detection(
                        Rect2d.fromLTWH(it.x, it.y, it.w, it.h),
                        it.classId,
                        it.score,
                        it.label
                    )
                }
        } finally {
            bitmap.recycle()
        }
    }

    override fun close() {
        closed = true
        mPsnJni?.destroy()
        mPsnJni = null
    }

}
