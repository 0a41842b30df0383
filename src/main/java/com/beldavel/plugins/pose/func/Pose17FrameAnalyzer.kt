/*
 * Runs single-person pose estimation by passing one box per frame to MultiPoseDetector and sending
 * the 17 keypoints to Dart. Each frame is processed in a coroutine launched on the detector's
 * analyzer context. The box is refined with the previous frame's keypoints kept in mLast, so
 * consecutive frames follow the person. The latch is counted down once per analyze call, either at
 * once when closed or in the finally block.
 */
package com.beldavel.plugins.pose.func

import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.KeyPoints
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.DetBoxInput

import java.util.concurrent.CountDownLatch

/**
 * 单人场景：逐帧把给定 box 喂给多人 detector，提取 17 点输出。
 */
class Pose17FrameAnalyzer(private val mDetector: MultiPoseDetector) : FrameAnalyzer {

    @Volatile
    private var mBox: DetBoxInput? = null

    @Volatile
    private var closed = false

    // 上一帧检出的 17 点，用于修正下一帧的 box
    @Volatile
    private var mLast: KeyPoints? = null

    fun setBox(box: DetBoxInput?) {
        mBox = box
        // Dropping old keypoints stops a previous person's pose from refining the new box.
        mLast = null
    }

    override fun onConfig(cfg: AnalyzerConfig) {
        // Only the first box is used; a null or empty list falls back to the whole frame.
        setBox(cfg.boxes?.firstOrNull())
    }

    override fun analyze(
        frame: CvFrame,
        latch: CountDownLatch,
        messenger: DartMessenger,
    ) {
        if (closed) {
            latch.countDown()
            return
        }

        mDetector.analyzerContext.launch {
            // Retained because the coroutine outlives this call; released in finally.
            frame.retain()
            try {
                val meta = frame.meta()
                // 每次都把最新 box（没有则用整帧）+ 上一帧 17 点交给 refineDetBox 修正
                val box = MultiPoseDetector.refineDetBox(
                    mBox ?: DetBoxInput(1, Rect2d.fromLTWH(0f, 0f, meta.width, meta.height)),
                    mLast
                )
                val multi = mDetector.detectBox(frame, box, false)
                // If detection throws, mLast keeps the previous frame's points.
                mLast = KeyPoints.parseFloats(multi.pose.toFloatArray(), 17)
                messenger.sendPose17Event(multi.pose, frame.meta(), multi.latency)
            } catch (err: Throwable) {
                Log.e("FrameAnalyzer", err.message, err)
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    override fun close() {
        // Only later analyze calls are affected; coroutines already launched still finish.
        closed = true
    }
}
