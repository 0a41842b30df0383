/*
 * Defines the common shape of camera recorders that give the camera a Surface to draw into and
 * write MPEG-4 video with AAC audio to a file, and holds the helpers that build and size a
 * MediaRecorder. The abstract methods form a lifecycle of create, start, stop and close.
 * isRecording reads the atomic flag that the subclasses set in start and clear in stop.
 */
package com.beldavel.plugins.pose.recorder

import android.hardware.camera2.CameraCharacteristics
import android.media.MediaRecorder
import android.os.Handler
import android.util.Size
import android.view.Surface
import com.beldavel.plugins.pose.DeviceOrientationManager
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

abstract class CameraRecorder(
    val mChars: CameraCharacteristics,
    val mOrientationManager: DeviceOrientationManager,
    val mTargetSize: Size,
    val mBackgroundHandler: Handler,
) : AutoCloseable {
    val mRecording = AtomicBoolean(false)
    abstract fun getSurface(): Surface?

    abstract fun getPath(): String?

    @Throws(IOException::class)
    abstract fun create(absolutePath: String)

    abstract fun start()

    abstract fun stop()

    abstract override fun close()

    val isRecording: Boolean
        get() = mRecording.get()

    companion object {
        // The sources are set before the output format, and the format before the file, encoders
        // and size, which is the order MediaRecorder requires.
        fun createMediaRecorder(absolutePath: String, size: Size, orientation: Int): MediaRecorder {
            return MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(absolutePath)
                setVideoEncodingBitRate(calcBitrate(size))
                setVideoFrameRate(30)
                setVideoSize(size.width, size.height)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOrientationHint(orientation)
            }
        }

        // Example: 1280x720 has a shorter side of 720, so 3*1280*720 = 2764800 / 3 = 921600.
        // 640x480 falls in the middle band, so 921600 / 2 = 460800. 320x240 stays at 3*76800 =
        // 230400.
        fun calcBitrate(size: Size): Int {
            val min = min(size.width, size.height)
            val r = 3
            var bitrate = r * size.width * size.height
            if (min >= 720) {
                bitrate /= 3
            } else if (min > 360) {
                bitrate /= 2
            }
            return bitrate
        }
    }
}
