/*
 * Runs pose estimation on person boxes in a frame. Each box's crop is cut from the frame's RGB
 * image and sent either to ML Kit's accurate pose detector or to a pool of RkMoveNetJni instances.
 * load() picks the backend from SystemInfo.isRk3588() and builds the pool under a mutex; the
 * public detect calls run it on first use. doDetectPoses runs one concurrent job per box and
 * returns results in box order. Inference errors give a PoseBoxOutput with an empty keypoint list
 * instead of throwing, and close() shuts down both backends.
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
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.myknn.model.KeyPoints
import com.beldavel.libs.myknn.rknn.RkJniPool
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkMoveNetJni
import com.beldavel.libs.myknn.util.Pose17Crops
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.PoseBoxOutput
import com.beldavel.plugins.pose.model.toPose17FloatList
import com.beldavel.plugins.pose.utils.SystemInfo

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MultiPoseDetector(
    val analyzerContext: AnalyzerContext,
) : AutoCloseable {
    companion object {
        const val TAG = "MultiPoseDetector"

        fun createPoseDetector() = PoseDetection.getClient(
            AccuratePoseDetectorOptions.Builder()
                .setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE)
                .build()
        )

        /**
         * When earlier keypoints exist and are non-empty, the crop is recomputed from them and the
         * old crop by Pose17Crops.crop, keeping the tid; otherwise the box is returned unchanged.
         */
        fun refineDetBox(box: DetBoxInput, last: KeyPoints?): DetBoxInput {
            if (last != null && !last.isEmpty()) {
                return DetBoxInput(box.tid, Pose17Crops.crop(last, box.crop))
            }
            return box
        }
    }

    /**
     * Null until load builds it on the pool path, and set back to null by a failed init or by
     * close; callers copy it to a local before use.
     */
    @Volatile
    private var mPoseJniPool: RkJniPool<RkMoveNetJni>? = null

    private val loadMutex = Mutex()

    /**
     * Created at construction, so the ML Kit client exists even when the pool path is chosen.
     */
    @Volatile
    private var mDetector = createPoseDetector()

    @Volatile
    private var loaded = false

    @Volatile
    private var closed = false

    /**
     * Set inside load under loadMutex; false sends every request to ML Kit whatever useMlkit says.
     */
    private var mUseRk = false

    suspend fun load() {
        if (loaded) {
            return
        }
        // Checked again under the lock so the models are loaded only once.
        loadMutex.withLock {
            if (loaded) {
                return@withLock
            }

            mUseRk = SystemInfo.isRk3588()
            Log.i(TAG, "use rknn: $mUseRk")

            // On any Throwable the pool stays null and the error is reported through
            // analyzerContext; load still finishes, so later pool requests give empty results.
            if (mUseRk && mPoseJniPool == null) {
                try {
                    mPoseJniPool = RkJniPool(RkModels.movenet(analyzerContext.activity), 5)
                    Log.i(TAG, "RkPoseJni pool inited")
                } catch (e: Throwable) {
                    mPoseJniPool = null
                    Log.e(TAG, "RkPoseJni init error: $e")
                    analyzerContext.sendModelLoadError("骨骼点模型")
                }
            }

            // Set even after a failed pool init, so init is not retried.
            loaded = true
        }
    }

    private suspend fun process(
        frame: CvFrame?,
        boxes: List<DetBoxInput>,
        useMlkit: Boolean,
    ): List<PoseBoxOutput> {
        // Empty input or a closed detector returns an empty list before any loading.
        if (frame == null || boxes.isEmpty()) {
            return listOf()
        }
        if (closed) {
            return listOf()
        }
        if (!loaded) {
            load()
        }
        // ML Kit runs when the caller asks for it or the device check failed; for example,
        // useMlkit = false on a non-RK3588 device still uses ML Kit.
        return if (useMlkit || !mUseRk) {
            val detector = mDetector
            coroutineScope {
                // One async job per box, awaited in list order, so result i belongs to boxes[i].
                boxes.map {
                    async {
                        doDetectBoxByMlkit(detector, frame, it)
                    }
                }.map { it.await() }
            }
        } else {
            val pool = mPoseJniPool
            if (pool == null) {
                Log.w(TAG, "mPoseJniPool not exist, please check dependencies first")
                listOf()
            } else {
                coroutineScope {
                    boxes.map {
                        async {
                            doDetectBoxByRknn(pool, frame, it)
                        }
                    }.map { it.await() }
                }
            }
        }
    }

    /**
     * Builds the crop-resize-pad plan from the box's crop and the image size, with targets 384 and
     * 512 for ML Kit or 256 and 256 for the pool. The same plan is later given to the keypoint
     * conversion.
     */
    private fun DetBoxInput.toCrp(img: CvImg, useMlkit: Boolean): CropResizePad {
        return ResizeOption(
            if (useMlkit) 384 else 256,
            if (useMlkit) 512 else 256,
            true,
            true,
            true,
            true,
            crop,
            intArrayOf(128)
        ).toCropResizePad(img.w, img.h)
    }

    private suspend fun doDetectBoxByRknn(
        pool: RkJniPool<RkMoveNetJni>,
        frame: CvFrame,
        box: DetBoxInput,
    ): PoseBoxOutput = withContext(analyzerContext.ioDispatcher) {
        val crop = box.crop
        val img = frame.rgb()
        val crp = box.toCrp(img, false)
        // use closes the resized image on every exit, including the early return when no instance
        // is free.
        MykCvJni.cropResizePad(img, crp).use { tmp ->
            val jni = pool.acquire() ?: return@withContext emptyOutput(box)
            // Timing covers only forward and conversion, not the crop.
            val start = SystemClock.elapsedRealtime()
            try {
                val r = jni.forward(tmp).toFloatList(0f, 0f, crp)
                return@withContext PoseBoxOutput(
                    box.tid,
                    r,
                    crop,
                    SystemClock.elapsedRealtime() - start
                )
            } catch (e: Throwable) {
                Log.e(TAG, e.message, e)
                return@withContext PoseBoxOutput(
                    box.tid,
                    emptyList(),
                    crop,
                    SystemClock.elapsedRealtime() - start
                )
            } finally {
                // The instance goes back to the pool on success and on error.
                pool.release(jni)
            }
        }
    }

    private suspend fun doDetectBoxByMlkit(
        detector: PoseDetector,
        frame: CvFrame,
        box: DetBoxInput,
    ) = withContext(analyzerContext.ioDispatcher) {
        // Unlike the pool path, this timing includes cropping and YV12 conversion.
        val start = SystemClock.elapsedRealtime()
        val crop = box.crop
        val img = frame.rgb()
        val crp = box.toCrp(img, true)
        // The resized image is closed right after conversion; the YV12 copy must stay open until
        // ML Kit completes.
        val tmp = MykCvJni.cropResizePad(img, crp).use { resized ->
            resized.toYV12()
        }
        val image = InputImage.fromByteBuffer(
            tmp.data, tmp.w, tmp.h, 0, InputImage.IMAGE_FORMAT_YV12
        )
        // Wraps the ML Kit Task callbacks; success and failure each resume exactly once.
        suspendCoroutine<PoseBoxOutput> { continuation ->
            detector.process(image)
                .addOnSuccessListener { result ->
                    val inferTime = SystemClock.elapsedRealtime() - start
                    val list = result.toPose17FloatList(0f, 0f, crp)
                    continuation.resume(PoseBoxOutput(box.tid, list, crop, inferTime))
                }
                .addOnFailureListener {
                    Log.e("FrameAnalyzer", it.message, it)
                    val inferTime = SystemClock.elapsedRealtime() - start
                    continuation.resume(PoseBoxOutput(box.tid, listOf(), crop, inferTime))
                }
                .addOnCompleteListener {
                    // Runs after either outcome, freeing the YV12 buffer.
                    IOUtils.closeQuietly(tmp)
                }
        }
    }

    private fun emptyOutput(box: DetBoxInput) = PoseBoxOutput(box.tid, listOf(), box.crop, 0L)

    /**
     * Single-box form with the same backend rule; a missing pool yields emptyOutput.
     */
    suspend fun detectBox(
        frame: CvFrame,
        box: DetBoxInput,
        useMlkit: Boolean,
    ): PoseBoxOutput {
        if (!loaded) {
            load()
        }
        return if (useMlkit || !mUseRk) {
            doDetectBoxByMlkit(mDetector, frame, box)
        } else {
            val pool = mPoseJniPool ?: return emptyOutput(box)
            doDetectBoxByRknn(pool, frame, box)
        }
    }

    /**
     * Moves onto the default dispatcher; each box's work then moves to the I/O dispatcher.
     */
    suspend fun doDetectPoses(
        frame: CvFrame,
        boxes: List<DetBoxInput>,
        useMlkit: Boolean = false
    ): List<PoseBoxOutput> = withContext(analyzerContext.defaultDispatcher) {
        process(frame, boxes, useMlkit)
    }

    override fun close() {
        // Set first, so new process calls return empty lists while the backends are being closed.
        closed = true

        IOUtils.closeQuietly(mPoseJniPool)
        mPoseJniPool = null

        IOUtils.closeQuietly(mDetector)
        loaded = false
    }
}
