/*
 * Detects poles in frames with a YOLOv8 model run through an RKNN JNI wrapper, which is only
 * created on RK3588 devices, and can save an annotated copy of the frame. load initialises the
 * wrapper under a mutex with a double check, and doDetect calls it lazily, so concurrent callers
 * share one wrapper. When the device is not RK3588 or init fails, the wrapper stays null and
 * detection returns an empty list. close marks the analyzer closed, releases the wrapper and
 * clears loaded.
 */
package com.beldavel.plugins.pose.func

import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni
import com.beldavel.plugins.pose.utils.SystemInfo

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PoleAnalyzer(val analyzerContext: AnalyzerContext): AutoCloseable {

    companion object {
        const val TAG = "PoleAnalyzer"
    }

    @Volatile
    private var mPoleJni: RkYOLOv8Jni? = null

    private var mUseRk = false

    @Volatile
    private var closed = false

    private val loadMutex = Mutex()

    @Volatile
    private var loaded = false

    suspend fun load() {
        // Lock-free fast path; the check is repeated inside the lock because another coroutine may
        // finish loading while this one waits.
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return
            mUseRk = SystemInfo.isRk3588()
            Log.i(TAG, "use rknn: $mUseRk")

            if (mUseRk && mPoleJni == null) {
                try {
                    mPoleJni = RkModels.yolov8(analyzerContext.activity, RkModelFiles.pole_544x960)
                    Log.i(TAG, "RkPoleJni inited")
                } catch (err: Throwable) {
                    mPoleJni = null
                    Log.e(TAG, "RkPoleJni init error: $err")
                    analyzerContext.sendModelLoadError("足篮球杆子检测模型")
                }
            }
            loaded = true
        }
    }
    
    suspend fun doDetectPoles(frame: CvFrame, path: String?): List<Detection> {
        // Detection runs on the default dispatcher, and drawing switches to the IO dispatcher.
        return withContext(analyzerContext.defaultDispatcher) {
            val dets = doDetect(frame)
            // A null or empty path skips drawing; the detections are returned either way.
            if (!path.isNullOrEmpty()) {
                drawDetections(frame.rgb(), dets, path)
            }
            dets
        }
    }


    private suspend fun doDetect(frame: CvFrame): List<Detection> {
        // Checked before load so a closed analyzer does not load the model again.
        if (closed) {
            return emptyList()
        }
        if (!loaded) {
            load()
        }
        val jni = mPoleJni ?: return emptyList()
        return jni.forward(frame.rgb())
    }

    private suspend fun drawDetections(rgb: CvImg, dets: List<Detection>, path: String) {
        return withContext(analyzerContext.ioDispatcher) {
            try {
                // use closes the BGR copy even when drawing or writing throws, and errors are only
                // logged, so a failed save never loses the detections.
                rgb.toBGR().use { bgr ->
                    MykCvJni.drawDetections(bgr, dets)
                    MykCvJni.imwrite(bgr, path)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "draw poles error: ${e.message}", e)
            }
        }
    }

    override fun close() {
        // Set first so doDetect calls arriving during close return empty instead of reaching the
        // wrapper.
        closed = true
        IOUtils.closeQuietly(mPoleJni)
        mPoleJni = null
        loaded = false
    }
}
