/*
 * Classifies each hand region found in a frame's pose with a classification model served from a
 * native pool, and returns one class, score and timing per region. process runs pose detection,
 * turns the keypoints into hand crops, then doDetectBoxes classifies the crops concurrently and
 * can draw the pose and labelled boxes to an image file. load is lazy and guarded by the mutex and
 * the loaded flag, so the pool is built at most once until close resets that flag. A missing pool
 * or a closed analyzer yields an empty list, and a failed crop yields class -1 with score 0.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BackhandAnalyzer(
    val analyzerContext: AnalyzerContext,
    private val mPoseDet: MultiPoseDetector
): AutoCloseable {
    companion object {
        const val TAG = "BackhandAnalyzer"
    }

    /**
     * Volatile so that flags written on one dispatcher thread are seen by coroutines running on
     * others.
     */
    @Volatile private var closed = false
    @Volatile private var loaded = false
    @Volatile private var mBackhandJniPool: RkJniPool<RkClassifyJni>? = null
    private val loadMutex = Mutex()
    private var mUseRk = false

    suspend fun load() {
        // The fast path skips the mutex once loaded; the check at 45 catches a caller that waited
        // on the lock while another finished loading.
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return
            mUseRk = SystemInfo.isRk3588()
            Log.i(TAG, "use rknn: $mUseRk")

            // On other hardware no pool is made, yet loaded still becomes true, so later
            // detections return empty lists.
            if (mUseRk && mBackhandJniPool == null) {
                try {
                    val backhandRkJni = RkModels.classify(
                        analyzerContext.activity,
                        RkModelFiles.backhand_224x224
                    )
                    mBackhandJniPool = RkJniPool(backhandRkJni, 1)
                    Log.i(TAG, "RkBackhandJniPool inited")
                } catch (t: Throwable) {
                    // A failure still reaches loaded = true, so load is not retried until close
                    // clears loaded.
                    mBackhandJniPool = null
                    Log.e(TAG, "RkBackhandJniPool init error: $t")
                    analyzerContext.sendModelLoadError("正反手分类模型")
                }
            }

            loaded = true
        }
    }

    /**
     * 识别正反手
     */
    suspend fun doDetectBackhands(
        frame: CvFrame,
        input: DetBoxInput,
        path: String?
    ): List<RopeBoxOutput> {
        return withContext(analyzerContext.defaultDispatcher) {
            process(frame, input, path)
        }
    }

    suspend fun process(
        frame: CvFrame,
        input: DetBoxInput,
        path: String?
    ): List<RopeBoxOutput> {
        val rgb = frame.rgb()

        val poseOut = mPoseDet.detectBox(frame, input, false)
        val points = KeyPoints.parseFloats(poseOut.pose.toFloatArray())
        // With no keypoints no crops are made, and the result is an empty list.
        val hands: List<Rect2d> = if (points.isEmpty()) emptyList() else {
            Pose17Crops.getHandCrops(
                points, rgb.w, rgb.h, 40f, 0.2f, 0.65f)
        }

        val res = doDetectBoxes(frame, hands)
        if (!path.isNullOrEmpty()) {
            // Drawing only happens when a non-empty path is given, after classification, so it
            // never changes the returned results.
            drawBackhands(rgb, points, res, path)
        }
        return res
    }

    /**
     * draw backhands
     */
    private suspend fun drawBackhands(
        rgb: CvImg,
        pose: KeyPoints,
        boxes: List<RopeBoxOutput>,
        path: String
    ) {
        withContext(analyzerContext.ioDispatcher) {
            try {
                // The BGR copy is released by use after writing, and drawing errors are only
                // logged.
                rgb.toBGR().use { dstImg ->
                    if (!pose.isEmpty()) MykCvJni.drawPose17(dstImg, pose)
                    boxes.forEach { rope -> drawBackhand(dstImg, rope) }
                    MykCvJni.imwrite(dstImg, path)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "draw ropes error: ${t.message}", t)
            }
        }
    }

    private fun drawBackhand(dstImg: CvImg, rope: RopeBoxOutput) {
        val clsId: Int
        val clsText: String
        // Classes 0 and 1 are drawn with swapped ids and texts F and T; any other class, including
        // -1 from a failed crop, keeps its own id with text NA.
        when (rope.cls) {
            0 -> {
                clsId = 1
                clsText = "F"
            }
            1 -> {
                clsId = 0
                clsText = "T"
            }
            else -> {
                clsId = rope.cls // NA
                clsText = "NA"
            }
        }

        MykCvJni.drawDetections(dstImg, listOf(
            Detection(rope.hand, clsId, rope.score, clsText)
        ))
    }

    /**
     * detect backhand or forehand, concurrency
     */
    private suspend fun doDetectBoxes(
        frame: CvFrame,
        hands: List<Rect2d>,
    ): List<RopeBoxOutput> {
        if (closed) return emptyList()
        if (!loaded) {
            load()
        }

        val pool = mBackhandJniPool ?: run {
            Log.w(TAG, "mBackhandJniPool not exist, please check dependencies first")
            return emptyList()
        }

        // coroutineScope waits for every async child, and awaiting in list order keeps results
        // aligned with the hands list.
        return coroutineScope {
            hands.map { hand ->
                async { doDetectBox(pool, frame, hand) }
            }.map { it.await() }
        }.toList()
    }

    private suspend fun doDetectBox(
        pool: RkJniPool<RkClassifyJni>,
        frame: CvFrame,
        hand: Rect2d,
    ): RopeBoxOutput =
        withContext(analyzerContext.ioDispatcher) {
            val rgb = frame.rgb()
            val ts = frame.ts()

            // The hand rectangle is cropped and letterboxed into the 224x224 model input, and the
            // crop is freed when the block ends.
            MykCvJni.resize(
                rgb,
                ResizeOption.letterbox(224, 224, crop = hand)
            ).use { cropImg ->
                val jni = pool.acquire()
                // With no instance available the model is skipped and the output carries class -1,
                // score 0 and cost 0.
                if (jni == null) {
                    return@withContext RopeBoxOutput(ts, hand, -1, 0f, 0L)
                }

                // Cost covers only the forward call, in milliseconds, including calls that fail.
                val t0 = SystemClock.elapsedRealtime()
                try {
                    val res = jni.forward(cropImg)
                    // first() takes the leading prediction; an empty result throws and is caught
                    // below as class -1.
                    val pred = res.first()
                    val cost = SystemClock.elapsedRealtime() - t0
                    RopeBoxOutput(ts, hand, pred.cls, pred.score, cost)
                } catch (t: Throwable) {
                    Log.e(TAG, t.message, t)
                    val cost = SystemClock.elapsedRealtime() - t0
                    RopeBoxOutput(ts, hand, -1, 0f, cost)
                } finally {
                    // The instance goes back to the pool on both success and failure.
                    pool.release(jni)
                }
            }
        }

    /**
     * closed stays true after this, so doDetectBoxes keeps returning empty lists even though
     * loaded is cleared.
     */
    override fun close() {
        closed = true
        IOUtils.closeQuietly(mBackhandJniPool)
        mBackhandJniPool = null
        loaded = false
    }
}
