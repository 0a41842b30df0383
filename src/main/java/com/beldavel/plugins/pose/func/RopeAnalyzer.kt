/*
 * Classifies each hand region of a detected person with a rope classification model run through a
 * pool of RKNN classifiers. process runs pose detection, turns the 17-point pose into hand
 * rectangles, classifies every hand concurrently, and can write annotated debug images. The model
 * pool is built lazily by load under a mutex, and only when SystemInfo.isRk3588 returns true.
 * Otherwise, or if building fails, detections return an empty list. close releases the pool and
 * makes later detections return empty.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.KeyPoints
import com.beldavel.libs.myknn.rknn.RkClassifyJni
import com.beldavel.libs.myknn.rknn.RkJniPool
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.util.Pose17Crops
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.RopeBoxOutput
import com.beldavel.plugins.pose.utils.SystemInfo

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RopeAnalyzer(val analyzerContext: AnalyzerContext, private val mPoseDet: MultiPoseDetector) :
    AutoCloseable {
    @Volatile
    private var mRopeJniPool: RkJniPool<RkClassifyJni>? = null
    private val loadMutex = Mutex()
    private var mUseRk: Boolean = false

    @Volatile
    private var closed: Boolean = false

    @Volatile
    private var loaded: Boolean = false

    suspend fun load() {
        // Double-checked loading: the volatile flag skips the lock on the fast path, and the
        // recheck inside stops a second loader. loaded becomes true even after a failed init, so
        // the failure is not retried until close resets it.
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return@withLock
            mUseRk = SystemInfo.isRk3588()
            Log.i(TAG, "use rknn: $mUseRk")
            if (mUseRk) {
                if (mRopeJniPool == null) {
                    try {
                        // The pool is built with 3 classifier instances, shared by all concurrent
                        // hand classifications.
                        mRopeJniPool = RkJniPool(
                            RkModels.classify(analyzerContext.activity, RkModelFiles.rope_224x224),
                            3
                        )
                        Log.i(TAG, "RkRopeJniPool inited")
                    } catch (e: Throwable) {
                        mRopeJniPool = null
                        Log.e(TAG, "RkRopeJniPool init error: $e")
                        analyzerContext.sendModelLoadError("无绳分类模型")
                    }
                }
            }
            loaded = true
        }
    }

    suspend fun doDetectRopes(frame: CvFrame, input: DetBoxInput, path: String): List<RopeBoxOutput> {
        return withContext(analyzerContext.defaultDispatcher) {
            process(frame, input, path)
        }
    }

    suspend fun process(
        frame: CvFrame, input: DetBoxInput, path: String?
    ): List<RopeBoxOutput> {
        val rgb = frame.rgb()
        val output = mPoseDet.detectBox(frame, input, false)
        val pose = KeyPoints.parseFloats(output.pose.toFloatArray())

        // With no pose there are no hands, so the result is an empty list.
        val hands = if (!pose.isEmpty()) {
            Pose17Crops.getHandCrops(pose, rgb.w, rgb.h, 40f, 0f)
        } else emptyList()
        val boxes = doDetectBoxes(frame, hands)

        // Debug images are written only when path is non-null and non-empty.
        if (!path.isNullOrEmpty()) {
            drawRopes(rgb, pose, boxes, path)
        }
        return boxes
    }

    private suspend fun drawRopes(rgb: CvImg, pose: KeyPoints, boxes: List<RopeBoxOutput>, path: String) {
        withContext(analyzerContext.ioDispatcher) {
            try {
                rgb.toBGR().use { img ->
                    if (!pose.isEmpty()) {
                        MykCvJni.drawPose17(img, pose)
                    }
                    for ((i, b) in boxes.withIndex()) {
                        // Each hand crop is saved beside the main image with its index, e.g.
                        // "a.jpg" gives "a-0.png". If the path has no ".jpg", the crop path equals
                        // path and is overwritten by the final image.
                        MykCvJni.resize(rgb, ResizeOption.letterbox(224, 224, crop = b.hand)).use { crop ->
                            MykCvJni.imwrite(crop, path.replace(".jpg", "-$i.png"))
                        }
                        drawRope(img, b)
                    }
                    MykCvJni.imwrite(img, path)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "draw ropes error: ${e.message}", e)
            }
        }
    }

    private fun drawRope(img: CvImg, rope: RopeBoxOutput) {
        // Class 0 is labelled F, 1 is labelled T, and anything else, including the -1 failure
        // value, is labelled NA.
        val text = when (rope.cls) {
            0 -> "F"
            1 -> "T"
            else -> "NA"
        }
        MykCvJni.drawDetections(img, listOf(Detection(rope.hand, rope.cls, rope.score, text)))
    }

    private suspend fun doDetectBoxes(
        frame: CvFrame, hands: List<Rect2d>
    ): List<RopeBoxOutput> {
        // After close no model work starts.
        if (closed) return emptyList()
        if (!loaded) load()
        val jniPool = mRopeJniPool ?: run {
            Log.w(TAG, "mRopeJniPool not exist, please check dependencies first")
            return emptyList()
        }
        // Awaiting in map order keeps the outputs index-aligned with hands, e.g. output 1 belongs
        // to hands[1].
        return coroutineScope {
            hands.map { hand ->
                async { doDetectBox(jniPool, frame, hand) }
            }.map { it.await() }
        }.toList()
    }

    private suspend fun doDetectBox(
        jniPool: RkJniPool<RkClassifyJni>, frame: CvFrame, hand: Rect2d
    ): RopeBoxOutput {
        return withContext(analyzerContext.ioDispatcher) {
            val ts = frame.ts()
            MykCvJni.resize(frame.rgb(), ResizeOption.letterbox(224, 224, crop = hand)).use { img ->
                val jni = jniPool.acquire()
                    ?: return@withContext RopeBoxOutput(ts, hand, -1, 0f, 0)
                val start = SystemClock.elapsedRealtime()
                try {
                    val result = jni.forward(img)
                    val pred = result.first()
                    // The cost in milliseconds covers only the forward call, not the resize.
                    val cost = SystemClock.elapsedRealtime() - start
                    RopeBoxOutput(ts, hand, pred.cls, pred.score, cost)
                } catch (e: Throwable) {
                    Log.e(TAG, e.message, e)
                    RopeBoxOutput(ts, hand, -1, 0f, SystemClock.elapsedRealtime() - start)
                } finally {
                    // Releasing in finally returns the instance even after a failed forward, so
                    // the pool is not drained.
                    jniPool.release(jni)
                }
            }
        }
    }

    override fun close() {
        // Setting closed first makes detections that start afterwards return empty before the pool
        // is closed.
        closed = true
        IOUtils.closeQuietly(mRopeJniPool)
        mRopeJniPool = null
        loaded = false
    }

    companion object {
        const val TAG = "RopeAnalyzer"
    }
}
