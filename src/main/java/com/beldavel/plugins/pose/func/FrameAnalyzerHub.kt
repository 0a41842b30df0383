/*
 * FrameAnalyzerHub receives camera frames, stores each one in a shared CvFrameQueue and passes it
 * to whichever FrameAnalyzer the current AnalyzerConfig mode selects. It can also fulfil a pending
 * picture request from the same queue. Suspending, on-demand methods answer Flutter MethodChannel
 * calls: each one finds a frame in the queue by timestamp, runs one analyzer on it and replies
 * through DartMessenger with JSON or an error code. Every frame that is worked on is retained for
 * the duration and released in a finally block. close() sets a flag that most entry points check
 * before use, then closes all analyzers and disposes the queue.
 */
package com.beldavel.plugins.pose.func

import android.graphics.Color
import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameQueue
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.libs.myknn.model.SarBlobInfo
import com.beldavel.libs.myknn.pipe.EyePatchInput
import com.beldavel.libs.myknn.sar.SarJni
import com.beldavel.libs.myknn.sar.SarMapping
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.AnalyzerMode
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.ErrorCode
import com.beldavel.plugins.pose.model.DetBoxEvent
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.JumpTouchInput
import com.beldavel.plugins.pose.model.MultiPoseEvent
import com.beldavel.plugins.pose.model.SarArea
import com.beldavel.plugins.pose.model.toJson
import com.beldavel.plugins.pose.utils.SystemInfo

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.withContext

/**
 * The hub owns the queue's lifetime: close() disposes mQueue, so callers should not reuse the
 * queue afterwards.
 */
class FrameAnalyzerHub(
    private val analyzerContext: AnalyzerContext,
    val mQueue: CvFrameQueue
) : AutoCloseable {
    /**
     * Holds at most one pending picture request, which the next analyzed frame fulfils. setCapture
     * replaces it and analyze clears it.
     */
    private val mCapture = AtomicReference<TakePictureRequest?>(null)
    /**
     * Once set it is never reset, so a closed hub stays closed.
     */
    private val mClosed = AtomicBoolean(false)
    /**
     * While true, analyze drops every incoming frame. The on-demand methods do not check this
     * flag.
     */
    private val mSuspended = AtomicBoolean(false)

    /**
     * Timestamp of the last frame accepted by analyze, used for the minDt throttle.
     */
    private val mLastTs = AtomicLong(0)
    /**
     * Starts as AnalyzerConfig.sNone. setConfig compares the old mode against the new one to
     * decide whether to switch analyzers.
     */
    private var mConfig = AnalyzerConfig.sNone

    private val mNoneAnalyzer = NoneFrameAnalyzer()
    /**
     * The analyzer analyze sends frames to. It is replaced only by setConfig when the mode
     * changes.
     */
    private var mAnalyzer: FrameAnalyzer = mNoneAnalyzer

    /**
     * A single detector instance is shared by the POSE17, multi-pose, jump-touch, rope and
     * backhand analyzers. It is closed only once, in close().
     */
    val mMultiPoseDetector = MultiPoseDetector(analyzerContext)

    private var mPoseAnalyzer: PoseFrameAnalyzer = PoseFrameAnalyzer()
    private var mPose17Analyzer: Pose17FrameAnalyzer = Pose17FrameAnalyzer(mMultiPoseDetector)
    private var mFaceAnalyzer: FaceFrameAnalyzer = FaceFrameAnalyzer(analyzerContext)
    private var mPersonAnalyzer: PersonFrameAnalyzer = PersonFrameAnalyzer(analyzerContext)
    private var mFhbAnalyzer: FhbFrameAnalyzer = FhbFrameAnalyzer(analyzerContext)
    private var mBhfAnalyzer: BhfTrackFrameAnalyzer = BhfTrackFrameAnalyzer(analyzerContext)
    private var mBpAnalyzer: BpTrackFrameAnalyzer = BpTrackFrameAnalyzer(analyzerContext)
    private var mMultiPoseAnalyzer: MultiPoseFrameAnalyzer = MultiPoseFrameAnalyzer(mMultiPoseDetector)
    private var mMedballAnalyzer: MedballFrameAnalyzer = MedballFrameAnalyzer(analyzerContext)
    private var mVolleyballAnalyzer: VolleyballFrameAnalyzer = VolleyballFrameAnalyzer(analyzerContext)
    private val mSarAnalyzer = SarFrameAnalyzer(analyzerContext)
    private val mJumpTouchAnalyzer = JumpTouchAnalyzer(analyzerContext, mQueue, mMultiPoseDetector)
    private var mFootballAnalyzer: FootballFrameAnalyzer = FootballFrameAnalyzer(analyzerContext)
    private val mEyePatchAnalyzer = EyePatchAnalyzer(analyzerContext)
    private val mRopeAnalyzer = RopeAnalyzer(analyzerContext, mMultiPoseDetector)
    private val mBackhandAnalyzer = BackhandAnalyzer(analyzerContext, mMultiPoseDetector)
    private val mPoleAnalyzer = PoleAnalyzer(analyzerContext)

    /**
     * Frame callback. Frames are dropped when the hub is closed or suspended, or when they arrive
     * closer than mConfig.minDt to the last accepted frame. Accepted frames go into the queue,
     * then to the active analyzer, and may also fulfil a pending capture.
     */
    fun analyze(frame: CvFrame, messenger: DartMessenger) {
        if (mClosed.get()) return
        if (mSuspended.get()) return

        val ts = frame.ts()
        val lastTs = mLastTs.get()
        val interval = mConfig.minDt
        // A minDt of zero or less disables throttling. With minDt 100 and a last accepted
        // timestamp of 1000, a frame at 1050 is dropped and a frame at 1100 is accepted.
        if (interval > 0) {
            if ((ts - lastTs) < interval) return
        }
        // Only accepted frames move the reference point, so dropped frames do not push the next
        // allowed time further out.
        mLastTs.set(frame.ts())

        // The hub's own retain is balanced by the release in the finally block. It keeps the frame
        // alive while the analyzer and the capture use it.
        frame.retain()
        try
        {
            // The frame is queued before capture resolution, so a capture timestamp equal to this
            // frame's can resolve to the frame itself.
            mQueue.add(frame)
            val cap = mCapture.get()
            // One count belongs to the capture branch below and the other to whatever holds the
            // latch after mAnalyzer.analyze. await returns only when both have been counted down.
            val latch = CountDownLatch(if (cap != null) 2 else 1)
            // The latch is handed to the analyzer so the hub can block below until that side
            // counts down.
            mAnalyzer.analyze(frame, latch, messenger)
            if (cap != null) {
                try {
                    cap.takePicture(mQueue.resolve(cap.ts))
                } finally {
                    // The request is cleared and the latch counted down even if takePicture
                    // throws. A failing capture is therefore not retried on the next frame, and
                    // await cannot hang on it. A request set meanwhile by setCapture stays.
                    mCapture.compareAndSet(cap, null)
                    latch.countDown()
                }
            }
            // Blocks the calling thread, so the next frame is not taken until the analysis (and
            // capture, if any) has finished.
            latch.await()
        } catch (e: Throwable) {
            // Any failure, including one from add, analyze or await, is only logged. The frame is
            // still released and analyze returns normally.
            Log.e(TAG, e.message, e)
        } finally {
            frame.release()
        }
    }

    /**
     * Closing is not synchronized with analyze. The flag is set first, so later calls to analyze
     * and to the checking detect methods return early.
     */
    override fun close() {
        mClosed.set(true)

        CameraUtils.closeQuietly(mPoseAnalyzer)
        CameraUtils.closeQuietly(mPose17Analyzer)
        CameraUtils.closeQuietly(mFaceAnalyzer)
        CameraUtils.closeQuietly(mPersonAnalyzer)
        CameraUtils.closeQuietly(mFhbAnalyzer)
        CameraUtils.closeQuietly(mBhfAnalyzer)
        CameraUtils.closeQuietly(mBpAnalyzer)
        CameraUtils.closeQuietly(mMultiPoseAnalyzer)
        CameraUtils.closeQuietly(mMedballAnalyzer)
        CameraUtils.closeQuietly(mVolleyballAnalyzer)
        CameraUtils.closeQuietly(mSarAnalyzer)
        CameraUtils.closeQuietly(mJumpTouchAnalyzer)
        CameraUtils.closeQuietly(mFootballAnalyzer)
        // The shared detector is closed here, and only here, among the analyzers that use it.
        CameraUtils.closeQuietly(mMultiPoseDetector)
        CameraUtils.closeQuietly(mEyePatchAnalyzer)
        CameraUtils.closeQuietly(mRopeAnalyzer)
        CameraUtils.closeQuietly(mBackhandAnalyzer)
        CameraUtils.closeQuietly(mPoleAnalyzer)

        // The queue is disposed last, after the analyzers that were given it.
        mQueue.dispose()
    }

    /**
     * The queue decides which frame matches, so the result's timestamp may differ from ts. Callers
     * that need an exact match compare frame.ts() themselves.
     */
    fun resolveFrame(ts: Long?): CvFrame? {
        return mQueue.resolve(ts)
    }

    /**
     * Exact lookup: returns null unless the queue's answer has exactly the requested timestamp.
     */
    fun getFrame(ts: Long): CvFrame? {
        val frame = mQueue.resolve(ts)
        return if (frame != null && ts == frame.ts()) {
            frame
        } else {
            null
        }
    }

    /**
     * The previous request, if one was still pending, is cancelled instead of being fulfilled.
     * Only the newest request is taken by the next analyzed frame.
     */
    fun setCapture(capture: TakePictureRequest) {
        val old = mCapture.getAndSet(capture)
        old?.cancel()
    }

    /**
     * Frames that arrive while suspended are not queued either, so later lookups cannot find them.
     */
    fun doSuspend() {
        mSuspended.set(true)
        Log.i(TAG, "analyzer hub set suspended [ON]")
    }

    fun doResume() {
        mSuspended.set(false)
        Log.i(TAG, "analyzer hub set suspended [OFF]")
    }

    /**
     * Synchronized so concurrent config changes cannot interleave. analyze reads mConfig and
     * mAnalyzer without holding this lock.
     */
    @Synchronized
    fun setConfig(config: AnalyzerConfig) {
        val old = mConfig
        mConfig = config
        // Analyzers are switched only on a mode change. Otherwise the current analyzer is
        // reconfigured in place.
        if (old.mode != config.mode) {
            val analyzer = getAnalyzer(config)
            // The new analyzer is configured before it is published to mAnalyzer, so analyze never
            // sees it unconfigured.
            analyzer.onConfig(config)
            mAnalyzer = analyzer
        } else {
            mAnalyzer.onConfig(config)
        }
        Log.i(TAG, "config set to ${config.mode}")
    }

    /**
     * Maps a mode to one of the analyzers created with the hub. Any mode not listed falls back to
     * mNoneAnalyzer.
     */
    private fun getAnalyzer(config: AnalyzerConfig): FrameAnalyzer {
        return when (config.mode) {
            AnalyzerMode.POSE -> mPoseAnalyzer
            AnalyzerMode.POSE17 -> mPose17Analyzer
            AnalyzerMode.FACE -> mFaceAnalyzer
            AnalyzerMode.PERSON -> mPersonAnalyzer
            AnalyzerMode.FHB -> mFhbAnalyzer
            AnalyzerMode.BHF_TRACK -> mBhfAnalyzer
            AnalyzerMode.BP_TRACK -> mBpAnalyzer
            AnalyzerMode.MULTI_POSE -> mMultiPoseAnalyzer
            AnalyzerMode.MEDBALL -> mMedballAnalyzer
            AnalyzerMode.VOLLEYBALL -> mVolleyballAnalyzer
            AnalyzerMode.SAR -> mSarAnalyzer
            AnalyzerMode.FOOTBALL -> mFootballAnalyzer
            else -> mNoneAnalyzer
        }
    }

    /**
     * On-demand pose detection for an exact frame. Unlike the nullable-ts methods below, ts is
     * required and must match the queued frame exactly, otherwise NO_FRAME is returned.
     */
    suspend fun detectPoses(result: MethodChannel.Result, ts: Long, boxes: List<DetBoxInput>, useMlkit: Boolean, messenger: DartMessenger) {
        if (mClosed.get()) {
            messenger.error(result, "CLOSED", "FrameAnalyzerHub has closed, frame $ts", "FrameAnalyzerHub has closed, frame $ts")
            return
        }
        val frame = resolveFrame(ts)
        if (frame == null || frame.ts() != ts) {
            messenger.error(result, "NO_FRAME", "Cannot find frame $ts", "Cannot find frame $ts")
            return
        }
        // Retained for the call so the frame stays alive even if the queue evicts it while
        // detection runs.
        frame.retain()
        try {
            val t0 = SystemClock.elapsedRealtime()
            val dets = mMultiPoseDetector.doDetectPoses(frame, boxes, useMlkit)
            val latency = SystemClock.elapsedRealtime() - t0
            // Latency covers only doDetectPoses, not the lookup or the JSON encoding.
            messenger.finish(result, MultiPoseEvent(dets, frame.meta(), latency).toJson())
        } catch (e: Throwable) {
            Log.e(TAG, e.message, e)
            messenger.error(result, "POSE_ERR", "Detect Pose error", e.message)
        } finally {
            frame.release()
        }
    }
    /**
     * Board detection is gated on SystemInfo.isRk3588(). That check runs before the closed check,
     * so on other platforms the reply is NO_SAR_ANALYZER even after close.
     */
    suspend fun detectSarBoards(result: MethodChannel.Result, ts: Long?, messenger: DartMessenger) {
        if (!SystemInfo.isRk3588()) {
            messenger.error(result, "NO_SAR_ANALYZER", "当前环境不支持坐位体前屈分析", "当前环境不支持坐位体前屈分析")
            return
        }
        if (mClosed.get()) {
            messenger.error(result, "CLOSED", "FrameAnalyzerHub has closed, frame $ts", "FrameAnalyzerHub has closed, frame $ts")
            return
        }
        val frame = resolveFrame(ts)
        // With a null ts, whatever frame resolve(null) returns is accepted. A non-null ts must
        // match exactly.
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messenger.error(result, "NO_FRAME", "Cannot find frame $ts", "Cannot find frame $ts")
            return
        }
        frame.retain()
        try {
            val t0 = SystemClock.elapsedRealtime()
            val boards = mSarAnalyzer.doDetectSarBoards(frame)
            val latency = SystemClock.elapsedRealtime() - t0
            messenger.finish(result, DetBoxEvent(boards, frame.meta(), latency).toJson())
        } catch (e: Throwable) {
            Log.e("PoseCamera", e.message, e)
            messenger.error(result, "DETECT_ERR", "Detect SarBoard error", e.message)
        } finally {
            frame.release()
        }
    }
    /**
     * Same gating and lookup as detectSarBoards, but errors use ErrorCode values except for the
     * DETECT_ERR fallback.
     */
    suspend fun recogSarBlob(result: MethodChannel.Result, crop: Rect2d, box: Rect2d, ts: Long?, path: String, messenger: DartMessenger) {
        if (!SystemInfo.isRk3588()) {
            messenger.error(result, ErrorCode.COM_002)
            return
        }
        if (mClosed.get()) {
            messenger.error(result, ErrorCode.CAM_005)
            return
        }
        val frame = resolveFrame(ts)
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messenger.error(result, ErrorCode.CAM_003)
            return
        }
        frame.retain()
        try {
            // A null result from doRecogSarBlob is replaced with SarBlobInfo(1, false,
            // emptyList()), so the caller always receives a blob JSON object.
            val info = mSarAnalyzer.doRecogSarBlob(frame, crop, box, path) ?: SarBlobInfo(1, false, emptyList())
            messenger.finish(result, info.toJson())
        } catch (e: Throwable) {
            Log.e("PoseCamera", e.message, e)
            messenger.error(result, "DETECT_ERR", "Recog SarBlob error", e.message)
        } finally {
            frame.release()
        }
    }
    /**
     * The caller supplies the frame directly, so neither the closed flag nor the queue is
     * consulted. The work runs on the context's IO dispatcher.
     */
    suspend fun cropSarBoard(result: MethodChannel.Result, frame: CvFrame, area: JumpArea, file: File, messenger: DartMessenger) {
        withContext(analyzerContext.ioDispatcher) {
            frame.retain()
            try {
                val src = frame.bgr()
                val mapping = SarMapping(area)
                // use closes the transformed image after it has been drawn on, written and
                // reported. The reply is the absolute path of the written file.
                SarJni.transform(src, mapping).use { img ->
                    SarJni.drawBoard(img, mapping, Color.WHITE)
                    val path = file.absolutePath
                    MykCvJni.imwrite(img, path)
                    messenger.finish(result, path)
                }
            } catch (e: Throwable) {
                Log.e(TAG, e.message, e)
                messenger.error(result, "cropSarBoardFailed", e.message, null)
            } finally {
                frame.release()
            }
        }
    }
    /**
     * Forwards the area to the SAR analyzer without any closed or platform check.
     */
    fun setSarArea(area: SarArea) {
        mSarAnalyzer.setArea(area)
    }
    /**
     * Runs on the IO dispatcher with a caller-supplied frame. A success reply carries null, and a
     * failure is reported as SAR_004 with the exception.
     */
    suspend fun startSarBox(result: MethodChannel.Result, frame: CvFrame, bids: Set<Int>, messenger: DartMessenger) {
        withContext(analyzerContext.ioDispatcher) {
            frame.retain()
            try {
                mSarAnalyzer.startSarBox(frame, bids)
                messenger.finish(result, null)
            } catch (e: Throwable) {
                Log.e(TAG, e.message, e)
                messenger.error(result, e, ErrorCode.SAR_004)
            } finally {
                frame.release()
            }
        }
    }
    /**
     * Not suspending and does no frame lookup. Failures are reported as SAR_005.
     */
    fun stopSarBox(result: MethodChannel.Result, bids: Set<Int>, messenger: DartMessenger) {
        try {
            mSarAnalyzer.stopSarBox(bids)
            messenger.finish(result, null)
        } catch (e: Throwable) {
            Log.e(TAG, e.message, e)
            messenger.error(result, e, ErrorCode.SAR_005)
        }
    }
    /**
     * Has no closed or platform check. The output is serialized to a JSON string, and any failure
     * is reported as TOUCH_001.
     */
    suspend fun measureJumpTouch(result: MethodChannel.Result, input: JumpTouchInput, messenger: DartMessenger) {
        try {
            val output = mJumpTouchAnalyzer.measureJumpTouch(input)
            messenger.finish(result, JSON.stringify(output.toJson()))
        } catch (e: Throwable) {
            Log.e(TAG, e.message, e)
            messenger.error(result, e, ErrorCode.TOUCH_001)
        }
    }
    /**
     * Eye-patch detection with the same platform, closed and frame checks as the other nullable-ts
     * methods.
     */
    suspend fun detectEyePatch(result: MethodChannel.Result, input: EyePatchInput, ts: Long?, messenger: DartMessenger) {
        if (!SystemInfo.isRk3588()) {
            messenger.error(result, ErrorCode.COM_002)
            return
        }
        if (mClosed.get()) {
            messenger.error(result, ErrorCode.CAM_005)
            return
        }
        val frame = resolveFrame(ts)
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messenger.error(result, ErrorCode.CAM_003)
            return
        }
        frame.retain()
        try {
            val t0 = SystemClock.elapsedRealtime()
            val output = mEyePatchAnalyzer.detect(frame, input)
            val latency = SystemClock.elapsedRealtime() - t0
            // When detect returns null or leaves fields empty, the reply falls back to 0F, the
            // input eye boxes and an empty patch list. The JSON therefore always has the same
            // keys.
            val eye = mapOf(
                "left" to (output?.left ?: 0F),
                "right" to (output?.right ?: 0F),
                "leftEye" to (output?.leftEye ?: input.leftEye).toJson(),
                "rightEye" to (output?.rightEye ?: input.rightEye).toJson(),
                "patches" to (output?.patches ?: emptyList()).map { it.toJson() },
                "latency" to latency,
            )
            messenger.finish(result, JSON.stringify(eye))
        } catch (e: Throwable) {
            Log.e("PoseCamera", e.message, e)
            messenger.error(result, ErrorCode.COM_003)
        } finally {
            frame.release()
        }
    }
    /**
     * Rope detection on a resolved frame. The reply's ts is the frame's own timestamp, which is
     * useful when ts was null.
     */
    suspend fun detectRope(result: MethodChannel.Result, input: DetBoxInput, ts: Long?, path: String, messenger: DartMessenger) {
        if (!SystemInfo.isRk3588()) {
            messenger.error(result, ErrorCode.COM_002)
            return
        }
        if (mClosed.get()) {
            messenger.error(result, ErrorCode.CAM_005)
            return
        }
        val frame = resolveFrame(ts)
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messenger.error(result, ErrorCode.CAM_003)
            return
        }
        frame.retain()
        try {
            val t0 = SystemClock.elapsedRealtime()
            val ropes = mRopeAnalyzer.doDetectRopes(frame, input, path)
            val latency = SystemClock.elapsedRealtime() - t0
            // Each rope box is converted to JSON individually, then the whole map is stringified.
            val json = mapOf(
                "ts" to frame.ts(),
                "boxes" to ropes.map { it.toJson() },
                "latency" to latency,
            )
            messenger.finish(result, JSON.stringify(json))
        } catch (e: Throwable) {
            Log.e("PoseCamera", e.message, e)
            messenger.error(result, ErrorCode.COM_003)
        } finally {
            frame.release()
        }
    }
    /**
     * Mirrors detectRope but uses the backhand analyzer, and the reply has the same ts, boxes and
     * latency shape.
     */
    suspend fun detectBackhand(result: MethodChannel.Result, input: DetBoxInput, ts: Long?, path: String, messenger: DartMessenger) {
        if (!SystemInfo.isRk3588()) {
            messenger.error(result, ErrorCode.COM_002)
            return
        }
        if (mClosed.get()) {
            messenger.error(result, ErrorCode.CAM_005)
            return
        }
        val frame = resolveFrame(ts)
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messenger.error(result, ErrorCode.CAM_003)
            return
        }
        frame.retain()
        try {
            val t0 = SystemClock.elapsedRealtime()
            val backhands = mBackhandAnalyzer.doDetectBackhands(frame, input, path)
            val latency = SystemClock.elapsedRealtime() - t0
            val json = mapOf(
                "ts" to frame.ts(),
                "boxes" to backhands.map { it.toJson() },
                "latency" to latency,
            )
            messenger.finish(result, JSON.stringify(json))
        } catch (e: Throwable) {
            Log.e("PoseCamera", e.message, e)
            messenger.error(result, ErrorCode.COM_003)
        } finally {
            frame.release()
        }
    }
    /**
     * Pole detection over the whole frame. The reply's crop is the full width and height from
     * frame.meta(), and tid is fixed at 0.
     */
    suspend fun detectPole(result: MethodChannel.Result, ts: Long?, path: String, messenger: DartMessenger) {
        if (!SystemInfo.isRk3588()) {
            messenger.error(result, ErrorCode.COM_002)
            return
        }
        if (mClosed.get()) {
            messenger.error(result, ErrorCode.CAM_005)
            return
        }
        val frame = resolveFrame(ts)
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messenger.error(result, ErrorCode.CAM_003)
            return
        }
        frame.retain()
        try {
            // Read while the frame is retained, before detection runs.
            val dim = frame.meta()
            val t0 = SystemClock.elapsedRealtime()
            val dets = mPoleAnalyzer.doDetectPoles(frame, path)
            val latency = SystemClock.elapsedRealtime() - t0
            val json = mapOf(
                "tid" to 0,
                "dets" to dets.map { it.toJson() },
                "crop" to Rect2d.fromWH(dim.width, dim.height),
                "latency" to latency,
            )
            messenger.finish(result, JSON.stringify(json))
        } catch (e: Throwable) {
            Log.e("PoseCamera", e.message, e)
            messenger.error(result, ErrorCode.COM_003)
        } finally {
            frame.release()
        }
    }
    /**
     * Person detection has no platform check, unlike the other frame-based detect methods.
     */
    suspend fun detectPerson(result: MethodChannel.Result, ts: Long?, messenger: DartMessenger) {
        if (mClosed.get()) {
            messenger.error(result, ErrorCode.CAM_005)
            return
        }
        val frame = resolveFrame(ts)
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messenger.error(result, ErrorCode.CAM_003)
            return
        }
        frame.retain()
        try {
            val event = mPersonAnalyzer.doDetect(frame)
            messenger.finish(result, JSON.stringify(event.toJson()))
        } catch (e: Throwable) {
            Log.e("PoseCamera", e.message, e)
            messenger.error(result, ErrorCode.COM_003)
        } finally {
            frame.release()
        }
    }

    /**
     * TAG is used for most log lines. Some handlers log under "PoseCamera" instead.
     */
    companion object {
        const val TAG = "FrameAnalyzerHub"
    }
}
