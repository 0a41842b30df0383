/*
 * Runs ball detection and person detection on camera frames and sends both results to Dart as one
 * VolleyballEvent. analyze hands each frame to a coroutine on the analyzer context. That coroutine
 * loads both YOLOv8 models once under a mutex and scales the RGB image to 640x384. It then runs
 * the two detectors concurrently and maps their boxes back to frame coordinates. close sets the
 * closed flag and destroys the models, so later frames and loads do nothing.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.myknn.model.BhPerson
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.DetBoxOutput
import com.beldavel.plugins.pose.model.FhbBoxOutput
import com.beldavel.plugins.pose.model.VolleyballEvent
import com.beldavel.plugins.pose.utils.SystemInfo
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VolleyballFrameAnalyzer(val analyzerContext: AnalyzerContext) : FrameAnalyzer {
    /**
     * Both handles stay null when loading fails or the device is not an RK3588. The detectors read
     * each handle once into a local and return an empty output when it is null.
     */
    @Volatile private var mBallJni: RkYOLOv8Jni? = null
    @Volatile private var mPsnJni: RkYOLOv8Jni? = null

    /**
     * Set after the first load attempt, even when a model failed, so failed models are not retried
     * on later frames.
     */
    @Volatile
    private var loaded = false
    private val loadMutex = Mutex()

    @Volatile
    private var closed = false
    override fun onConfig(config: AnalyzerConfig) {
        super.onConfig(config)
    }

    private suspend fun load() {
        // Fast path
        if (loaded) return
        loadMutex.withLock {
            // Double check; a frame launched before close loads nothing after it.
            if (loaded || closed) return
            // RK3588
            if (SystemInfo.isRk3588()) {
                if (mBallJni == null) {
                    try {
                        mBallJni = RkModels.yolov8(
                            analyzerContext.activity,
                            RkModelFiles.volleyball_640x384
                        )
                        Log.i("FrameAnalyzer", "RkBallJni volleyball loaded")
                    } catch (e: Throwable) {
                        mBallJni = null
                        Log.e("FrameAnalyzer", "RkBallJni volleyball init error: $e")
                        analyzerContext.sendModelLoadError("排球检测模型")
                    }
                }
                if (mPsnJni == null) {
                    try {
                        mPsnJni = RkModels.yolov8(
                            analyzerContext.activity,
                            RkModelFiles.yolov8n_640x384
                        )
                        Log.i("FrameAnalyzer", "RkPersonJni loaded")
                    } catch (e: Throwable) {
                        Log.e("FrameAnalyzer", "RkPersonJni init error: $e")
                        analyzerContext.sendModelLoadError("人体检测模型")
                    }
                }
            }
            // Reached on any device and after failures alike, so a missing model stays missing and
            // its detector keeps returning empty output.
            loaded = true
        }
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // A closed analyzer still counts down the latch, so anything waiting on it is released.
        if (closed) {
            latch.countDown()
            return
        }
        analyzerContext.launch {
            // Retain keeps the frame alive after analyze returns. The finally block releases it
            // and counts down the latch even if loading, resizing or detection throws.
            frame.retain()
            try {
                load()
                val ts = SystemClock.elapsedRealtime()
                val meta = frame.meta()
                val rgb = frame.rgb()
                // crp records the crop, scale and padding. Each detector applies revert(crp) so
                // that boxes come back in original frame coordinates.
                val crp = CropResizePad.to640x384(rgb)
                val resized = MykCvJni.cropResizePad(rgb, crp)
                // use closes the resized image only after both detections have been awaited.
                resized.use {
                    // 排球检测与人体识别并行执行
                    val ballOutput = async { detectBall(resized, crp, meta) }
                    val psnOutput = async { detectPerson(resized, crp, meta) }
                    val ballsOk = ballOutput.await()
                    val psnsOk = psnOutput.await()
                    // The timestamp is taken after load(), so elapsed covers resizing and both
                    // detections but not model loading.
                    val elapsed = SystemClock.elapsedRealtime() - ts
                    messenger.sendVolleyballEvent(VolleyballEvent(ballsOk, psnsOk, frame.meta(), elapsed))
                }
            } catch (e: Throwable) {
                Log.e("FrameAnalyzer", e.message, e)
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    private suspend fun detectBall(
        img: CvImg,
        crp: CropResizePad,
        meta: CvFrameMeta
    ): DetBoxOutput {
        val video = meta.toRect()
        val jni = mBallJni
        if (jni == null) {
            // With no model, the result has an empty list and zero time, so the event still
            // carries a ball entry.
            return DetBoxOutput(1, emptyList(), video, 0L)
        }
        return withContext(analyzerContext.defaultDispatcher) {
            val ts = SystemClock.elapsedRealtime()
            val list = jni.forward(img)
            // Times only inference. Mapping the boxes back is excluded.
            val elapsed = SystemClock.elapsedRealtime() - ts
            val revert = list.map { it.revert(crp) }
            DetBoxOutput(1, revert, video, elapsed)
        }
    }

    private suspend fun detectPerson(
        img: CvImg,
        crp: CropResizePad,
        meta: CvFrameMeta
    ): FhbBoxOutput {
        val video = meta.toRect()
        // Same empty fallback as detectBall, with zero elapsed time.
        val jni = mPsnJni ?: return FhbBoxOutput(2, emptyList(), video, 0L)
        return withContext(analyzerContext.defaultDispatcher) {
            val ts = SystemClock.elapsedRealtime()
            val list = detectPersons(jni, img, crp)
            val persons = BhPerson.assembles(list, emptyList(), img.h)
            val elapsed = SystemClock.elapsedRealtime() - ts
            FhbBoxOutput(2, persons, video, elapsed)
        }
    }

    private fun detectPersons(
        jni: RkYOLOv8Jni,
        img: CvImg,
        crp: CropResizePad
    ): List<Detection> {
        val list = jni.forward(img, 0.35f, 0.5f)
        // Keeps only detections of class 0 before mapping them back to frame coordinates.
        return list.filter { it.cls == 0 }.map { it.revert(crp) }
    }

    override fun close() {
        // Set first so that analyze and load refuse new work while the models are being destroyed.
        closed = true
        mBallJni?.destroy()
        mBallJni = null
        mPsnJni?.destroy()
        mPsnJni = null
        // load() checks closed, so the models are not rebuilt.
        loaded = false
        Log.i("FrameAnalyzer", "${this::class.java.simpleName} closed")
    }
}
