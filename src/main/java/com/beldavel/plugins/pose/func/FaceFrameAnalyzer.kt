/*
 * Runs face detection on camera frames and sends each result to Dart. analyze launches a coroutine
 * that retains the frame, creates the detector on first use through load, converts the frame's RGB
 * image to YV12 (shrinking large images first) and waits for the detector's asynchronous task
 * before sending a FaceEvent. The frame is released and the latch counted down whether detection
 * succeeds or throws. close sets a flag so later frames are skipped, then closes the detector.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.FaceEvent
import com.beldavel.plugins.pose.utils.ClassUtils

import java.util.concurrent.CountDownLatch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FaceFrameAnalyzer(val analyzerContext: AnalyzerContext) : FrameAnalyzer {

    private val loadMutex = Mutex()

    @Volatile
    private var loaded = false

    //人脸检测器
    @Volatile
    private var mFaceDetector: FaceDetector? = null

    @Volatile
    private var closed = false


    /**
     * Double-checked under loadMutex, so concurrent frames create at most one detector; loaded
     * becomes true even after a failed init, so the error is reported once and never retried.
     */
    suspend fun load() {
        if (loaded)
            return

        loadMutex.withLock {
            if (!loaded) {
                if (ClassUtils.isPresent("com.google.mlkit.vision.face.FaceDetector", null)) {
                    try {
                        if (mFaceDetector == null)
                            mFaceDetector = createFaceDetector().apply {
                                Log.i("FrameAnalyzer", "FaceDetector inited")
                            }
                    } catch (t: Throwable) {
                        mFaceDetector = null
                        Log.e("FrameAnalyzer", "FaceDetector init error: $t")
                        analyzerContext.sendModelLoadError("人脸检测模式")
                    }
                } else {
                    analyzerContext.sendModelLoadError("人脸检测模式")
                }
                loaded = true
            }
        }
    }

    // Images larger than 640 on either side are shrunk to 640x480 (or 480x640) before detection
    fun CvImg.toCrp(): CropResizePad? {
        // For example, 1280x720 is landscape and targets 640x480 with the ratio kept, while
        // 600x400 returns null and is used unscaled.
        if (w <= 640 && h <= 640)
            return null
        val isLandscape = w > h
        val maxWidth = if (isLandscape) 640 else 480
        val maxHeight = if (isLandscape) 480 else 640
        return ResizeOption(
            maxWidth,
            maxHeight,
            exact = true,
            keepRatio = true,
            allowScaleUp = false,
            padVal = intArrayOf(114)
        ).toCropResizePad(w, h)
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // The latch is still counted down for skipped frames so a caller waiting on it is not
        // blocked.
        if (closed) {
            latch.countDown()
            return
        }
        analyzerContext.launch {
            // Retained before any suspension because the frame is used after analyze returns; the
            // finally block balances it.
            frame.retain()
            try {
                load()
                val event = doDetectFace(frame)
                messenger.sendFaceEvent(event)
            } catch (t: Throwable) {
                Log.e("FrameAnalyzer", t.message, t)
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    suspend fun doDetectFace(frame: CvFrame): FaceEvent {
        // Without a detector, for example after a failed load, an empty event with zero cost and
        // no crop is returned.
        val detector = mFaceDetector
            ?: return FaceEvent(emptyList(), frame.meta(), 0L, null)

        return withContext(analyzerContext.ioDispatcher) {

            val startTs = SystemClock.elapsedRealtime()

            val rgbImg = frame.rgb()
            val crp = rgbImg.toCrp()

            val yuvImg = if (crp == null) {
                rgbImg.toYV12()
            } else {
                val croppedImg = MykCvJni.cropResizePad(rgbImg, crp)
                // The intermediate resized image is closed right after conversion; only yuvImg
                // must outlive the detector call.
                croppedImg.use { img -> img.toYV12() }
            }

            val image = InputImage.fromByteBuffer(
                yuvImg.data,
                yuvImg.w,
                yuvImg.h,
                0,
                InputImage.IMAGE_FORMAT_YV12
            )
            // Bridges the detector's callback task into this coroutine, which resumes exactly once
            // from either the success or the failure listener.
            suspendCoroutine { continuation ->
                detector.process(image)
                    .addOnSuccessListener {
                        val cost = SystemClock.elapsedRealtime() - startTs
                        // Faces are found in the possibly resized image, so crp travels with them
                        // to relate their coordinates to the original frame.
                        continuation.resume(
                            FaceEvent(
                                it, frame.meta(),
                                cost,
                                crp
                            )
                        )
                    }
                    .addOnFailureListener {
                        Log.e("FrameAnalyzer", it.message, it)
                        val cost = SystemClock.elapsedRealtime() - startTs
                        // Failure resumes with an empty event instead of throwing, so analyze
                        // still sends an event.
                        continuation.resume(FaceEvent(emptyList(), frame.meta(), cost, null))
                    }.addOnCompleteListener {
                        // Runs after either outcome, freeing the YV12 buffer only once the
                        // detector has finished reading it.
                        CameraUtils.closeQuietly(yuvImg)
                    }
            }
        }
    }

    override fun close() {
        closed = true
        CameraUtils.closeQuietly(mFaceDetector)
        Log.i("FrameAnalyzer", "${javaClass.simpleName} closed")
    }


    companion object {

        fun createFaceDetector(): FaceDetector {
            val options = FaceDetectorOptions.Builder().build()
            return FaceDetection.getClient(options)
        }
    }

}
