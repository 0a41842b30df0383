/*
 * Runs ball and person detection on camera frames and sends both results through the messenger as
 * one FootballEvent. analyze retains the frame and loads the models on first use through load. It
 * then letterboxes the RGB image to 640x384 and runs detectBall and detectPerson at the same time
 * on that shared image. Small ball candidates from the full-frame model can be refined: a 64x64
 * model, lent from a pool, is re-run on a square crop around each one. load fills the model
 * handles under a mutex, and close destroys them and sets closed so later frames are skipped.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.mykcv.util.clamp
import com.beldavel.libs.myknn.model.BhPerson
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.rknn.RkJniPool
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.DetBoxOutput
import com.beldavel.plugins.pose.model.FhbBoxOutput
import com.beldavel.plugins.pose.model.FootballEvent
import com.beldavel.plugins.pose.utils.SystemInfo
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FootballFrameAnalyzer(val analyzerContext: AnalyzerContext) : FrameAnalyzer {

    companion object {
        const val cBallClass = 5
        const val cBallLabel = "ball"

        /**
         * 扩展 YOLO 目标框使其成为近似正方形，并保持偶数宽高
         * @param box 原始目标框
         * @param w 图像宽度，用于边界裁剪
         * @param h 图像高度，用于边界裁剪
         * @return 扩展后的 Rect2d
         */
        fun extendBallBox(box: Rect2d, w: Int, h: Int): Rect2d {
            // The ROI reaches 0.65 of the long side on each side of the centre, so it is about 1.3
            // long sides square before clamping. An odd span loses one pixel on the right or
            // bottom. E.g. long side 30 centred at x=100 gives left 80.5 and right 119.5, a span
            // of 39, so right becomes 118.5 and the span is 38.
            val longSide = box.longSide // 目标长边
            val cx: Float = box.cx() // 中心点 x
            val cy: Float = box.cy() // 中心点 y

            // 计算扩展尺寸，目标近似扩展成正方形
            val expandSize = longSide * 0.65f

            // 裁剪边界坐标，防止框超出图像边界
            val left = clamp(cx - expandSize, 0f, w.toFloat())
            val top = clamp(cy - expandSize, 0f, h.toFloat())
            var right = clamp(cx + expandSize, 0f, w.toFloat())
            if ((right - left).toInt() % 2 == 1) right -= 1
            var bottom = clamp(cy + expandSize, 0f, h.toFloat())
            if ((bottom - top).toInt() % 2 == 1) bottom -= 1
            return Rect2d(left, top, right, bottom)
        }
    }

    /**
     * Set once a load attempt finishes. It is checked without the lock as a fast path, then
     * checked again under loadMutex so only one coroutine loads.
     */
    @Volatile
    private var loaded = false
    private val loadMutex = Mutex() // 避免并发 load
    /**
     * Set by close and checked both in analyze and under the load lock, so a frame that is still
     * running after close does not reload models.
     */
    @Volatile
    private var closed: Boolean = false
    @Volatile
    private var mBallJni: RkYOLOv8Jni? = null
    @Volatile
    private var mPsnJni: RkYOLOv8Jni? = null
    @Volatile
    private var mBall64JniPool: RkJniPool<RkYOLOv8Jni>? = null

    suspend fun load() {
        if (loaded) return
        loadMutex.withLock {
            // A frame launched before close loads nothing after it.
            if (loaded || closed) return
            // On any device other than RK3588 no model is loaded, so every frame yields empty ball
            // and person results.
            if (!SystemInfo.isRk3588()) {
                loaded = true
                return
            }
            if (mBallJni == null) {
                try {
                    mBallJni = RkModels.yolov8(analyzerContext.activity, RkModelFiles.football_640x384)
                    Log.i("FrameAnalyzer", "RkBallJni football loaded")
                } catch (e: Throwable) {
                    mBallJni = null
                    Log.e("FrameAnalyzer", "RkBallJni football init error: $e")
                    analyzerContext.sendModelLoadError(
                        "足球检测模型"
                    )
                }
            }
            if (mBall64JniPool == null) {
                try {
                    val ball64Jni =
                        RkModels.yolov8(analyzerContext.activity, RkModelFiles.football_64x64)
                    mBall64JniPool = RkJniPool(ball64Jni)
                    Log.i("FrameAnalyzer", "mBall64JniPool inited")
                } catch (e: Throwable) {
                    mBall64JniPool = null
                    Log.e("FrameAnalyzer", "mBall64JniPool init error: $e")
                    analyzerContext.sendModelLoadError(
                        "足球小图检测模型"
                    )
                }
            }
            if (mPsnJni == null) {
                try {
                    mPsnJni = RkModels.yolov8(analyzerContext.activity, RkModelFiles.yolov8n_640x384)
                    Log.i("FrameAnalyzer", "RkPersonJni loaded")
                } catch (e: Throwable) {
                    Log.e("FrameAnalyzer", "RkPersonJni init error: $e")
                    analyzerContext.sendModelLoadError("人体检测模型")
                }
            }
            // This is set even when a model failed, so a failed model is not retried on later
            // frames.
            loaded = true
        }
    }

    override fun analyze(
        frame: CvFrame,
        latch: CountDownLatch,
        messenger: DartMessenger
    ) {
        // The latch must still be counted down for a skipped frame, or whoever waits on it would
        // block.
        if (this.closed) {
            latch.countDown()
            return
        }
        analyzerContext.launch {
            // retain pairs with release in finally and keeps the frame alive while this coroutine
            // outlives the analyze call.
            frame.retain()
            try {
                load()
                val startedAt = SystemClock.elapsedRealtime()
                val frameMeta = frame.meta()
                val rgb = frame.rgb()
                // crp records the crop, resize and pad steps, so boxes found in 640x384 space can
                // be mapped back to the frame with revert.
                val crp = CropResizePad.to640x384(rgb)
                MykCvJni.cropResizePad(rgb, crp).use { img ->
                    // Detection executed in coroutines concurrently
                    val deferredBall = async {
                        detectBall(img, crp, frameMeta, rgb)
                    }
                    val deferredPsn = async {
                        detectPerson(img, crp, frameMeta)
                    }
                    // Both awaits sit inside use, so img stays open until each detector has
                    // finished reading it.
                    val ballOutput = deferredBall.await()
                    val psnOutput = deferredPsn.await()
                    val dur = SystemClock.elapsedRealtime() - startedAt
                    val evt = FootballEvent(ballOutput, psnOutput, frame.meta(), dur)
                    messenger.sendFootballEvent(evt)
                }
            } catch (e: Throwable) {
                Log.e("FrameAnalyzer", e.message, e)
            } finally {
                // This runs whether detection succeeded or threw, so each launched frame is
                // released and counted down once.
                frame.release()
                latch.countDown()
            }
        }
    }

    suspend fun detectBall(
        img: CvImg,
        crp: CropResizePad,
        frameMeta: CvFrameMeta,
        rgb: CvImg,
    ): DetBoxOutput {
        // dur covers both the full-frame pass and refinement, and crop is passed through unchanged
        // into the output.
        val crop = frameMeta.toRect()
        val startedAt = SystemClock.elapsedRealtime()
        val rawDetections = detectBalls(img, crp)
        val detections = refineBalls(rawDetections, rgb)
        val dur = SystemClock.elapsedRealtime() - startedAt
        return DetBoxOutput(1, detections, crop, dur)
    }

    private suspend fun detectBalls(img: CvImg, crp: CropResizePad): List<Detection> {
        // Without the full-frame ball model there are no candidates, so refinement is skipped as
        // well.
        val ballJni = mBallJni ?: return emptyList()
        return withContext(analyzerContext.defaultDispatcher) {
            // 执行模型推理
            ballJni.forward(img)
                // 转换坐标到原图
                .map {
                    Detection(
                        it.box.revert(crp), cBallClass, it.score, cBallLabel
                    )
                }
        }
    }

    private suspend fun refineBalls(dets: List<Detection>, rgb: CvImg): List<Detection> {
        if (dets.isEmpty()) return dets
        val ball64JniPool = mBall64JniPool ?: return dets
        // Sorting by ascending area makes the index in refineBall a size rank. The returned list
        // keeps this order, not the model's order.
        val sortedDets = dets.sortedBy { it.box.area() } // 按面积从小到大排序
        return coroutineScope {
            // Each candidate is refined in its own coroutine. A candidate that finds no free pool
            // instance keeps its raw detection.
            sortedDets.mapIndexed { index, det ->
                async {
                    refineBall(index, det, ball64JniPool, rgb)
                }
            }.map { it.await() }
        }
    }

    fun refineBall(
        index: Int,
        det: Detection,
        pool: RkJniPool<RkYOLOv8Jni>,
        img: CvImg
    ): Detection {
        val longSide = det.box.longSide
        // Only the four smallest candidates whose long side is between 20 and 128 pixels are
        // refined. All others come back unchanged.
        if (index >= 4 || longSide < 20f || longSide > 128f) return det
        val jni = pool.acquire() ?: return det // No free instance, skip refine
        return try {
            val roi = extendBallBox(det.box, img.w, img.h)
            MykCvJni.crop(img, roi).use { cropImg ->
                val dets = jni.forward(cropImg)
                if (dets.isEmpty()) det else {
                    // The crop model may report several boxes. The largest one replaces the
                    // original box and score.
                    if (dets.size > 1) dets.sortByDescending { it.box.area() } // Sort largest first
                    val largest = dets.first() // largest
                    val rawBox = largest.box.translate(roi.left, roi.top) // 恢复到裁剪前坐标
                    Detection(rawBox, cBallClass, largest.score, cBallLabel)
                }
            }
        } catch (e: Throwable) {
            // A failure in cropping or inference keeps the unrefined detection, and the instance
            // is still returned to the pool in finally.
            return det // 有异常发生，直接返回
        } finally {
            pool.release(jni)
        }
    }

    suspend fun detectPerson(
        img: CvImg,
        crp: CropResizePad,
        frameMeta: CvFrameMeta,
    ): FhbBoxOutput {
        val crop = frameMeta.toRect()
        // Without the person model, an empty output with zero duration is returned.
        val yoloJni = mPsnJni ?: return FhbBoxOutput(2, emptyList(), crop, 0)
        return withContext(analyzerContext.defaultDispatcher) {
            val startedAt = SystemClock.elapsedRealtime()
            val det = detectPersons(yoloJni, img, crp)
            val persons = BhPerson.assembles(det, emptyList(), img.h)
            val dur = SystemClock.elapsedRealtime() - startedAt
            FhbBoxOutput(2, persons, crop, dur)
        }
    }

    private fun detectPersons(
        psnJni: RkYOLOv8Jni, img: CvImg, crp: CropResizePad
    ): List<Detection> {
        return psnJni.forward(img, 0.35f, 0.5f)
            .filter {
                it.cls == 0
            } // 仅保留人体
            .map { it.revert(crp) } // Scale back to original frame
    }

    override fun close() {
        // closed is set before anything is destroyed, so a load that later takes the lock sees it
        // and loads nothing.
        closed = true
        mBallJni?.destroy()
        mBallJni = null
        mPsnJni?.destroy()
        mPsnJni = null
        IOUtils.closeQuietly(mBall64JniPool)
        mBall64JniPool = null
        loaded = false
        Log.i("FrameAnalyzer", "${javaClass.simpleName} closed")
    }
}
