/*
 * Turns each camera frame into a CvFrame stamped with the current wall-clock milliseconds and
 * passes it to two ThrottleCvFrameListener instances. One forwards to the analyzer hub with the
 * messenger, and the other paints on the recorder if one is set.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import com.beldavel.plugins.pose.func.FrameAnalyzerHub
import com.beldavel.plugins.pose.func.FrameRecorder
import com.beldavel.plugins.pose.image.ThrottleCvFrameListener

class PoseCameraAnalyzer(
    val activity: Activity,
    val mAnalyzerHub: FrameAnalyzerHub,
    val messenger: DartMessenger,
) : ImageAnalyzer, AutoCloseable {

    private val mAnalysis = ThrottleCvFrameListener {
        mAnalyzerHub.analyze(it, messenger)
    }
    var mRecorder: FrameRecorder? = null

    private val mRecord: ThrottleCvFrameListener = ThrottleCvFrameListener {
        mRecorder?.paint(it)
    }

    @Synchronized
    override fun analyze(proxy: ImageProxy) {
        proxy.use {
            it.toCvFrame(true).let { frame ->
                try {
                    mAnalysis.onFrame(frame)
                    mRecord.onFrame(frame)
                } finally {
                    // Releases the frame even if a listener throws; use then closes the proxy,
                    // which lets the listener post the next cached frame.
                    frame.release()
                }
            }
        }
    }

    override fun close() {
        CameraUtils.closeQuietly(mRecorder)
        CameraUtils.closeQuietly(mAnalysis)
        CameraUtils.closeQuietly(mRecord)
    }

    fun setRecorder(recorder: FrameRecorder) {
        // The previous recorder goes through closeQuietly before it is replaced.
        CameraUtils.closeQuietly(mRecorder)
        mRecorder = recorder
    }

    fun clearRecorder() {
        CameraUtils.closeQuietly(mRecorder)
        mRecorder = null
    }

}
