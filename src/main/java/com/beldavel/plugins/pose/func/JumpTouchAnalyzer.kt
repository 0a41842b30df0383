/*
 * Measures how high a jumper reaches on buffered camera frames and keeps the best frame's crop as
 * an image file. The caller passes a JumpTouchInput with boxes. measureJumpTouch runs on the
 * default dispatcher, loads the models on first use, then runs doMeasureBox for every box
 * concurrently. Each box gets its timestamped frame from the queue and runs pose detection through
 * MultiPoseDetector. MrRuler, built from input.btm and input.up, turns the nose and estimated hand
 * points into ratios, and the hand detector pool can refine the hand point. Each measure owns a
 * crop that doMeasure must release, and after close every measurement returns an empty output.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log
import com.beldavel.libs.mykcv.CvFrameQueue
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.clamp
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.myknn.model.BodyPart
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.KeyPoints
import com.beldavel.libs.myknn.rknn.RkJniPool
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkYOLOv5Jni
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.JumpTouchBoxInput
import com.beldavel.plugins.pose.model.JumpTouchInput
import com.beldavel.plugins.pose.model.JumpTouchOutput
import com.beldavel.plugins.pose.model.MrRuler
import com.beldavel.plugins.pose.utils.CacheFiles
import com.beldavel.plugins.pose.utils.SystemInfo
import java.util.Collections
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 摸高分析。
 *
 * 职责：
 *  - 持有 RkJniPool<RkYOLOv5Jni>（手部检测 rknn 池）
 *  - rk3588 上加载手部检测模型，姿态检测借用 [MultiPoseDetector]
 *  - 持有统一预加载锁 [loadMutex]
 *  - 实现 [doMeasureBox]：取对应帧、调用 detectBox、可选手部检测 + 取最高点
 */
class JumpTouchAnalyzer(
    val analyzerContext: AnalyzerContext,
    private val mQueue: CvFrameQueue,
    private val mPoseDet: MultiPoseDetector,
) : AutoCloseable {

    /**
     * Serialises load so the pool is built at most once; loaded is checked both outside and inside
     * the lock.
     */
    private val loadMutex = Mutex()
    @Volatile private var loaded = false
    @Volatile private var closed = false

    /** rk3588 上才使用 rknn */
    private var mUseRk = false
    /**
     * Null when the device is not rk3588, when init failed or after close; doDetectHands then
     * returns no hands and the keypoint estimate is used.
     */
    @Volatile
    private var mHandJniPool: RkJniPool<RkYOLOv5Jni>? = null

    /**
     * A pool init failure is reported through sendModelLoadError but not rethrown, and loaded is
     * still set, so it is not retried until close resets the flag.
     */
    suspend fun load() {
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return
            mUseRk = SystemInfo.isRk3588()
            Log.i(TAG, "use rknn: $mUseRk")
            if (mUseRk && mHandJniPool == null) {
                try {
                    val ctx = analyzerContext.activity
                    val rk = RkModels.yolov5(ctx, RkModelFiles.hand_224x224)
                    mHandJniPool = RkJniPool(rk, 3)
                    Log.i(TAG, "RkHandJni pool inited")
                } catch (t: Throwable) {
                    mHandJniPool = null
                    Log.e(TAG, "RkHandJni init error: $t")
                    analyzerContext.sendModelLoadError("手部检测模型")
                }
            }
            loaded = true
        }
    }

    suspend fun measureJumpTouch(input: JumpTouchInput): JumpTouchOutput = withContext(analyzerContext.defaultDispatcher) {
        doMeasure(input)
    }

    private suspend fun doMeasure(input: JumpTouchInput): JumpTouchOutput {
        // Checked before load so a closed analyzer never rebuilds its pool.
        if (closed) return emptyOutput(input)
        if (!loaded) load()
        val t0 = SystemClock.elapsedRealtime()

        // Measures are kept as they finish, so if one box throws the crops of the others are
        // released.
        val done = Collections.synchronizedList(ArrayList<JumpTouchBoxMeasure>())
        // If any box throws, coroutineScope cancels the other boxes and rethrows; only the
        // measures already finished are in done, and their crops are released here.
        val measures = try {
            coroutineScope {
                input.boxes.map { async { doMeasureBox(it, input).also { m -> done.add(m) } } }.map { it.await() }
            }
        } catch (t: Throwable) {
            done.forEach { it.release() }
            throw t
        }

        // Picks the largest positive ratio, e.g. ratios 0, 0.4, 0.7 pick 0.7; if all are 0, the
        // output keeps bestTs 0, maxRatio 0 and no crop path.
        return try {
            val best = measures
                .filter { it.ratio > 0f }
                .maxByOrNull { it.ratio }

            var bestTs = 0L
            var maxRatio = 0f
            var cropPath: String? = null
            if (best != null) {
                bestTs = best.ts
                maxRatio = best.ratio
                val crop = best.crop
                if (crop != null) {
                    // An explicit input.cropPath wins over the generated cache path.
                    val cp = input.cropPath ?: buildCropPath(bestTs, input.bid)
                    // A failed write is only logged; cropPath stays null and the output is still
                    // returned.
                    try {
                        withContext(analyzerContext.ioDispatcher) {
                            MykCvJni.imwrite(crop, cp)
                        }
                        cropPath = cp
                    } catch (t: Throwable) {
                        Log.i(TAG, "imwrite $cp error: $t", t)
                    }
                }
            }

            JumpTouchOutput(
                input.bid,
                bestTs,
                maxRatio,
                cropPath,
                measures.map { it.toOutput() },
                SystemClock.elapsedRealtime() - t0,
            )
        } finally {
            // Runs after toOutput has read every measure, so the native crops are freed whether
            // the output was built or the write threw.
            measures.forEach { it.release() }
        }
    }

    /**
     * For bestTs 1200 and bid 3, this gives "<dir>/1200-3.png", where dir is the "touch" directory
     * that CacheFiles resolves for that timestamp.
     */
    private fun buildCropPath(bestTs: Long, bid: Int): String =
        CacheFiles.resolveSptDir(analyzerContext.activity, "touch", bestTs)
            .absolutePath + "/" + bestTs + "-" + bid + ".png"

    /**
     * 单 box：在对应帧上 detectBox，可选手部检测 + 取最高点。
     */
    private suspend fun doMeasureBox(
        box: JumpTouchBoxInput,
        input: JumpTouchInput,
    ): JumpTouchBoxMeasure {
        val ts = box.ts
        val frame = mQueue.resolve(ts)
        // The queue may return a nearby frame or none; either way the box counts as no reach, with
        // ratio 0 and time 0.
        if (frame == null || frame.ts() != ts) {
            return JumpTouchBoxMeasure(ts, 0f, 0L)
        }
        // Keeps the frame alive across the suspending detectBox call; the finally block balances
        // it.
        frame.retain()
        return try {
            val t0 = SystemClock.elapsedRealtime()

            val output = mPoseDet.detectBox(frame, DetBoxInput(input.bid, box.crop), false)
            // Expects 17 keypoints; an empty result ends the box with ratio 0.
            val pose = KeyPoints.parseFloats(output.pose.toFloatArray(), 17)
            if (pose.isEmpty()) {
                return JumpTouchBoxMeasure(ts, 0f, SystemClock.elapsedRealtime() - t0)
            }

            val noseTc = pose.point2d(BodyPart.NOSE)
            val leftHand = getHandIndex(pose, isLeft = true)
            val rightHand = getHandIndex(pose, isLeft = false)

            val mr = MrRuler(input.btm, input.up)
            val noseRatio = mr.getRatio(noseTc)
            val leftRatio = mr.getRatio(leftHand)
            val rightRatio = mr.getRatio(rightHand)

            // A reach counts only when at least one hand point has a ratio at or above the nose
            // ratio.
            if (leftRatio < noseRatio && rightRatio < noseRatio) {
                return JumpTouchBoxMeasure(ts, 0f, SystemClock.elapsedRealtime() - t0)
            }

            // On equal ratios the right arm is used.
            val isLeftHand = leftRatio > rightRatio

            val rgb = frame.rgb()
            val handCrop = getHandCrop(pose, isLeftHand, rgb.w, rgb.h)
            val hands = doDetectHands(handCrop, rgb)
            // 多个手部检测结果时取最上面的一个
            val hand = hands.minByOrNull { it.box.top }

            // A detected hand's top centre gives the ratio; otherwise the larger
            // keypoint-estimated hand ratio is used.
            val maxRatio: Float
            if (hand != null) {
                maxRatio = mr.getRatio(hand.box.tc())
            } else {
                maxRatio = maxOf(leftRatio, rightRatio)
            }

            // Widens the saved crop so it covers the hand search area as well as the input box.
            val roi = box.crop.expandToInclude(handCrop)
            val crop = MykCvJni.crop(rgb, roi)
            JumpTouchBoxMeasure(
                box.ts,
                maxRatio,
                SystemClock.elapsedRealtime() - t0,
                hand,
                roi,
                crop,
            )
        } finally {
            frame.release()
        }
    }

    /** rknn 网络下检测手部 */
    private fun doDetectHands(
        handCrop: Rect2d,
        rgb: CvImg,
    ): List<Detection> {
        val pool = mHandJniPool ?: return emptyList()
        // padInfo describes the crop-resize-pad of handCrop into a 128 by 128 input, and it is
        // reused to map each detected box back to full-frame coordinates.
        val padInfo = ResizeOption(
            128, 128, true, true, true, true, handCrop, intArrayOf(114, 114, 114)
        ).toCropResizePad(rgb.w, rgb.h)
        val img = MykCvJni.cropResizePad(rgb, padInfo)
        // The resized image is closed by use on every path. A null acquire or a forward error
        // yields no hands, and the acquired instance always goes back to the pool.
        return img.use {
            val jni = pool.acquire() ?: return@use emptyList()
            try {
                val ls = jni.forward(img)
                ls.map {
                    Detection(it.box.revert(padInfo), 3, it.score, it.label)
                }
            } catch (t: Throwable) {
                Log.e("MultiPoseDetector", t.message, t)
                emptyList()
            } finally {
                pool.release(jni)
            }
        }
    }

    private fun emptyOutput(input: JumpTouchInput): JumpTouchOutput =
        JumpTouchOutput(input.bid, 0L, 0f, null, emptyList(), 0L)

    /**
     * Later measurements return emptyOutput because closed is checked first; clearing loaded makes
     * load rebuild state if it is called directly.
     */
    override fun close() {
        closed = true
        IOUtils.closeQuietly(mHandJniPool)
        mHandJniPool = null
        loaded = false
    }

    companion object {
        const val TAG = "JumpTouchAnalyzer"

        /**
         * Extends the forearm past the wrist by 0.7 of its length. With the elbow at (100,200) and
         * the wrist at (100,150), the difference is (0,-50), scaled to (0,-35), which gives
         * (100,115).
         */
        private fun getHandIndex(spt: KeyPoints, isLeft: Boolean): Point2d {
            val (elbowPart, wristPart) = (if (isLeft) BodyPart.LEFT_ELBOW else BodyPart.RIGHT_ELBOW) to
                    (if (isLeft) BodyPart.LEFT_WRIST else BodyPart.RIGHT_WRIST)
            val elbow = spt.point2d(elbowPart)
            val wrist = spt.point2d(wristPart)
            return wrist.plus(wrist.minus(elbow).scale(0.7f))
        }

        /**
         * Builds a square around a point half a forearm beyond the wrist, with half-side 0.7 times
         * the longer of the upper arm and forearm. With the shoulder at (100,300), the elbow at
         * (100,200) and the wrist at (100,150), armLength is 100, the centre is (100,125) and the
         * rect is (30,55,170,195), before each edge is clamped to the frame.
         */
        private fun getHandCrop(spt: KeyPoints, isLeft: Boolean, w: Int, h: Int): Rect2d {
            val elbow = (if (isLeft) BodyPart.LEFT_ELBOW else BodyPart.RIGHT_ELBOW).let { spt.point(it) }
            val wrist = (if (isLeft) BodyPart.LEFT_WRIST else BodyPart.RIGHT_WRIST).let { spt.point(it) }
            val elbowPoint = elbow.toPoint2d()
            val wristPoint = wrist.toPoint2d()
            val armLength = maxOf(
                spt.point2d(if (isLeft) BodyPart.LEFT_SHOULDER else BodyPart.RIGHT_SHOULDER).distanceTo(elbowPoint).toFloat(),
                elbowPoint.distanceTo(wristPoint).toFloat(),
            )
            // 沿前臂方向从手腕延伸到手部中心
            val center = wristPoint.plus(wristPoint.minus(elbowPoint).scale(0.5f))
            val halfSide = armLength * 0.7f
            return Rect2d(
                clamp(center.x - halfSide, 0f, w.toFloat()),
                clamp(center.y - halfSide, 0f, h.toFloat()),
                clamp(center.x + halfSide, 0f, w.toFloat()),
                clamp(center.y + halfSide, 0f, h.toFloat()),
            )
        }
    }
}
