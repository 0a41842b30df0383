/*
 * Runs pose inference on each frame in a coroutine, feeds the detected poses to the tracker and
 * sends the resulting tracks to Dart as one event per frame. The caller's latch is released as
 * soon as inference ends, or at once when closed, so tracking and sending happen after the caller
 * has moved on. The model is loaded lazily by the first frame under a mutex. Close destroys it and
 * marks the analyzer closed, so later frames do no work.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.model.YOLOPose
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkYOLOv8PoseJni
import com.beldavel.libs.myknn.tracker.bp.BpTrack
import com.beldavel.libs.myknn.tracker.bp.BpTracker
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.BpTrackEvent
import com.beldavel.plugins.pose.model.BpTrackPerson
import com.beldavel.plugins.pose.utils.SystemInfo

import java.util.ArrayList
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 多人骨骼点帧分析器。
 *
 * 整体流程分两路：
 *  - 慢路径 [detectPoses]：每帧 RKNN 推理得到多人骨骼点 [YOLOPose]
 *  - 快路径 [BpTracker.update]：骨骼点 → [BpTrack]，转换后以 [BpTrackEvent] 发送
 */
class BpTrackFrameAnalyzer(
    val analyzerContext: AnalyzerContext,
) : FrameAnalyzer {

    /**
     * Serializes loading so that concurrent frames create the native model at most once.
     */
    private val loadMutex = Mutex()

    /**
     * Set after the first load attempt even when the device check fails or init throws, so a
     * failed load is not retried on every frame; close clears it.
     */
    @Volatile
    private var loaded = false

    @Volatile
    private var closed = false

    /**
     * Stays null off RK3588, after an init failure and after close; doDetect then yields no poses.
     */
    private var mPoseJni: RkYOLOv8PoseJni? = null

    @JvmField
    internal var mTracker = BpTracker()

    private suspend fun load() {
        // Unlocked fast path for the common case where loading already happened.
        if (loaded) return
        loadMutex.withLock {
            // Checked again under the lock because another coroutine may have finished loading
            // while this one waited. A frame launched before close loads nothing after it.
            if (loaded || closed) return

            if (!SystemInfo.isRk3588()) {
                Log.w(TAG, "[BHF] System is not RK3588")
            } else if (mPoseJni == null) {
                try {
                    mPoseJni = RkModels.yolov8Pose(analyzerContext.activity, RkModelFiles.yolov8s_pose_320x544)
                    Log.i(TAG, "RkYOLOv8PoseJni loaded")
                } catch (t: Throwable) {
                    mPoseJni = null
                    Log.e(TAG, "RkYOLOv8PoseJni init error: $t")
                    analyzerContext.sendModelLoadError("多人骨骼点模型")
                }
            }

            // Reached on every branch, including the non-RK3588 and failed-init ones.
            loaded = true
        }
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        if (closed) {
            latch.countDown()
            return
        }
        analyzerContext.launch {
            val meta = frame.meta()
            val t0 = SystemClock.elapsedRealtime()

            // 慢路径：RKNN 推理 → List<YOLOPose>
            val poses = detectPoses(frame, latch)
            // Includes any wait on the load mutex and the first model load, not just the forward
            // pass.
            val inferenceUseMs = SystemClock.elapsedRealtime() - t0

            // 快路径：在 Default 调度器上更新跟踪器并发送结果
            withContext(Dispatchers.Default) {
                try {
                    // Still runs when inference failed or no model exists, with an empty pose
                    // list.
                    val tracks = mTracker.update(meta, poses)
                    val persons = toBpTrackPersons(tracks, meta)
                    val event = BpTrackEvent(persons, meta, inferenceUseMs)
                    messenger.sendBpTrackEvent(event)
                } catch (t: Throwable) {
                    Log.e(TAG, "update bhf tracker error: ${t.message}", t)
                }
            }
        }
    }

    private suspend fun detectPoses(frame: CvFrame, latch: CountDownLatch): List<YOLOPose> {
        // Keeps the frame's native data alive while the forward pass runs on the IO dispatcher;
        // balanced by release in finally.
        frame.retain()
        return try {
            load()
            doDetect(frame)
        } catch (t: Throwable) {
            Log.e(TAG, t.message, t)
            emptyList()
        } finally {
            frame.release()
            // In finally so the waiting caller is always unblocked exactly once per launched
            // frame, even when loading or inference throws.
            latch.countDown()
        }
    }

    private suspend fun doDetect(frame: CvFrame): List<YOLOPose> {
        // Read once into a local, so the IO block works on a single reference.
        val poseJni = mPoseJni ?: return emptyList()
        return withContext(Dispatchers.IO) {
            poseJni.forward(frame.rgb())
        }
    }

    override fun close() {
        // Set first so that frames arriving from now on count down the latch and return without
        // launching work.
        closed = true
        mPoseJni?.destroy()
        mPoseJni = null
        loaded = false
        Log.i(TAG, "${this::class.java.simpleName} closed")
    }

    companion object {
        private const val TAG = "FrameAnalyzer"

        /**
         * 把跟踪结果转换为发送给 Dart 的数据，坐标直接照搬。
         */
        internal fun toBpTrackPersons(tracks: List<BpTrack>, meta: CvFrameMeta): List<BpTrackPerson> {
            // Presized and filled in track order, so there is one person per track.
            val out = ArrayList<BpTrackPerson>(tracks.size)
            for (t in tracks) {
                out.add(
                    BpTrackPerson(
                        t.tid,
                        t.ts,
                        t.sts,
                        t.body.age,
                        t.body.since,
                        meta.width.toFloat(),
                        meta.height.toFloat(),
                        t.body.det.det,
                        t.pose,
                    )
                )
            }
            return out
        }
    }
}
