/*
 * Runs ML Kit accurate pose detection in stream mode on camera frames and sends each result to
 * Dart. analyze retains the frame, fits its RGB image to the configured box with crop, resize and
 * pad if needed, converts it to YV12 and hands it to the detector. The completion listener then
 * frees that image, releases the frame and counts down the latch, so a caller waiting on the latch
 * waits for the async detection to end. onConfig or setBox change the box between frames, and
 * close makes later frames only count down the latch.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.toFloatList
import java.util.concurrent.CountDownLatch

class PoseFrameAnalyzer: FrameAnalyzer {

    companion object {
        fun createPoseDetector(): PoseDetector {
            val options = AccuratePoseDetectorOptions.Builder()
                .setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE)
                .build()
            return PoseDetection.getClient(options)
        }
    }

    private val mPoseDetector = createPoseDetector()
    @Volatile
    private var closed = false

    @Volatile
    private var mBox: DetBoxInput? = null

    fun setBox(box: DetBoxInput?) {
        mBox = box
    }

    override fun onConfig(cfg: AnalyzerConfig) {
        setBox(cfg.boxes?.firstOrNull())
    }

    // Fits the crop (or the whole frame) into 640x480, landscape or portrait; null when no resize is needed.
    private fun toCrp(box: DetBoxInput?, img: CvImg): CropResizePad? {
        val crop = box?.crop
        // Example: a 1280x720 frame with no crop takes the else branch as landscape, giving a
        // 640x480 target, while a 640x480 or 480x640 frame with no crop returns null.
        return if (crop == null && (img.w <= 640 && img.h <= 640)) {
            null
        } else {
            // A crop decides the orientation by its own shape, not the frame's.
            val landscape = crop?.let { crop.width > crop.height } ?: (img.w > img.h)
            ResizeOption(if (landscape) 640 else 480, if (landscape) 480 else 640,
                keepRatio = true, allowScaleUp = true, center = true, exact = true,
                crop = crop, padVal = intArrayOf(114)
            ).toCropResizePad(img.w, img.h)
        }
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // The latch is still counted down so a waiting caller is not blocked.
        if (closed) {
            latch.countDown()
            return
        }
        // The matching release happens either in the catch below or in the completion listener.
        frame.retain()
        val start = SystemClock.elapsedRealtime()
        val crp: CropResizePad?
        val mlImg: CvImg
        try {
            val img = frame.rgb()
            crp = toCrp(mBox, img)
            mlImg = if (crp == null) {
                img.toYV12()
            } else {
                // The cropped intermediate is closed by use right after its YV12 copy is made.
                MykCvJni.cropResizePad(img, crp).use { it.toYV12() }
            }
        } catch (e: Throwable) {
            // No listener will run, so the frame and the latch are let go here.
            Log.e("FrameAnalyzer", e.message, e)
            frame.release()
            latch.countDown()
            return
        }
        val image =
            InputImage.fromByteBuffer(mlImg.data, mlImg.w, mlImg.h, 0, InputImage.IMAGE_FORMAT_YV12)
        // process returns a task, so the frame and mlImg must stay alive until its listeners run.
        mPoseDetector.process(image)
            .addOnSuccessListener {
                val elapse = SystemClock.elapsedRealtime() - start
                // crp is the same transform applied to the image and is null when none was
                // applied.
                messenger.sendPoseEvent(it.toFloatList(0f, 0f, crp), frame.meta(), elapse)
            }
            .addOnFailureListener {
                Log.e("FrameAnalyzer", it.message, it)
            }
            .addOnCompleteListener {
                // The complete listener runs after success or failure, so this cleanup happens
                // once per processed frame.
                CameraUtils.closeQuietly(mlImg)
                frame.release()
                latch.countDown()
            }
    }

    override fun close() {
        closed = true
        CameraUtils.closeQuietly(mPoseDetector)
        Log.i("FrameAnalyzer", "${javaClass.simpleName} closed")
    }

}
