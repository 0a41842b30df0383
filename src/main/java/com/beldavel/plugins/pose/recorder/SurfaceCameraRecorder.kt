/*
 * Records straight from the camera. The MediaRecorder's own input surface is handed to the capture
 * session, so frames reach the encoder without passing through bitmaps. create picks a size that
 * the camera supports for MediaRecorder, prepares the recorder with the display rotation as the
 * orientation hint, and stores the path. start, stop and close then act on that recorder.
 */
package com.beldavel.plugins.pose.recorder

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraAccessException.CAMERA_ERROR
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaRecorder
import android.os.Handler
import android.util.Size
import android.view.Surface
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DeviceOrientationManager
import java.io.IOException

class SurfaceCameraRecorder(
    mChars: CameraCharacteristics,
    mOrientationManager: DeviceOrientationManager,
    mTargetSize: Size,
    mBackgroundHandler: Handler,
) : CameraRecorder(mChars, mOrientationManager, mTargetSize, mBackgroundHandler) {

    private var mMediaRecorder: MediaRecorder? = null
    private var mPath: String? = null

    /**
     * Returns null until create has succeeded, and again after close.
     */
    override fun getSurface(): Surface? {
        return mMediaRecorder?.surface
    }

    @Throws(IOException::class)
    override fun create(absolutePath: String) {
        // Throws when getSuitableSize finds no output size for MediaRecorder that fits
        // mTargetSize.
        val size = CameraUtils.getSuitableSize(mChars, mTargetSize, MediaRecorder::class.java)
            ?: throw CameraAccessException(
                CAMERA_ERROR,
                "cannot resolve suitable camera size for recorder"
            )
        mMediaRecorder = createMediaRecorder(
            absolutePath, size, mOrientationManager.getDisplayRotation()
        ).apply {
            // The exception leaves apply before the assignment, so mMediaRecorder keeps its
            // earlier value. The new recorder is released so it does not leak.
            try {
                prepare()
            } catch (e: Exception) {
                release()
                throw e
            }
        }
        mPath = absolutePath
    }

    override fun start() {
        mMediaRecorder?.start()
        mRecording.set(true)
    }

    override fun stop() {
        mRecording.set(false)
        // Does nothing when create has not run, because mMediaRecorder is still null.
        mMediaRecorder?.stop()
    }


    /**
     * Reset and release errors are swallowed. mPath is kept, so getPath still returns the last
     * file after close.
     */
    override fun close() {
        mMediaRecorder?.also {
            try {
                it.apply {
                    reset()
                    release()
                }
            } catch (e: Exception) {
                // do nothing
            }
            mMediaRecorder = null
        }
    }

    override fun getPath(): String? {
        return mPath
    }
}
