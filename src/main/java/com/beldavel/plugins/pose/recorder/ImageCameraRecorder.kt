/*
 * Records video by reading YUV frames from an ImageReader, turning each one into an upright bitmap
 * and drawing it onto the input surface of a MediaRecorder. The camera writes into the reader's
 * surface, returned by getSurface. The reader's listener hands frames through
 * ImageAnalysisListener to mRecordAnalyzer, which draws only while mRecording is set. create
 * builds and prepares an ImageRecorderRenderer, start and stop switch it together with the flag,
 * and close tears down the reader, listener, renderer and executor.
 */
package com.beldavel.plugins.pose.recorder

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraAccessException.CAMERA_ERROR
import android.hardware.camera2.CameraCharacteristics
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Surface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DeviceOrientationManager
import com.beldavel.plugins.pose.ImageAnalysisListener
import com.beldavel.plugins.pose.ImageAnalyzer
import com.beldavel.plugins.pose.shortestSide
import com.beldavel.plugins.pose.executor.CameraExecutors
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

class ImageCameraRecorder(
    mChars: CameraCharacteristics,
    mOrientationManager: DeviceOrientationManager,
    mTargetSize: Size,
    mBackgroundHandler: Handler,
) : CameraRecorder(mChars, mOrientationManager, mTargetSize, mBackgroundHandler) {

    /**
     * A single-thread executor runs its tasks one at a time in the order they were submitted.
     */
    private val mRecordExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private var mRecordImageReader: ImageReader? = null

    private var mRecordSurface: Surface? = null

    private var mRecordListener: ImageAnalysisListener? = null

    private var mRenderer: ImageRecorderRenderer? = null

    private var mRecordSize: Size? = null

    /**
     * Frames that arrive while not recording, or before create has made a renderer, are dropped.
     * The proxy is closed in finally in every case, so the reader's four buffers are freed, and
     * errors are only logged.
     */
    private val mRecordAnalyzer = ImageAnalyzer { proxy ->
        try {
            if (mRecording.get()) {
                mRenderer?.also { renderer ->
                    val inputImage = InputImage.fromMediaImage(
                        proxy.getImage(),
                        proxy.getRotationDegrees(),
                    )
                    val bmp = ImageConvertUtils.getInstance()
                        .getUpRightBitmap(inputImage)
                    renderer.draw(bmp)
                }
            }
        } catch (e: Exception) {
            Log.e("PoseCamera", e.message, e)
        } finally {
            proxy.close()
        }
    }

    init {
        // Fails with a CameraAccessException when chooseSize finds nothing usable among the
        // camera's YUV_420_888 output sizes. The reader holds up to four images, and its callbacks
        // run on mBackgroundHandler.
        val configs = mChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val size = CameraUtils.chooseSize(
            configs.getOutputSizes(ImageFormat.YUV_420_888).toList(),
            mTargetSize
        ) ?: throw CameraAccessException(
            CAMERA_ERROR,
            "cannot resolve suitable camera size for recorder"
        )
        mRecordSize = size
        mRecordImageReader = ImageReader.newInstance(
            size.width, size.height, ImageFormat.YUV_420_888, 4
        ).apply {
            val listener = ImageAnalysisListener(
                mOrientationManager,
                mRecordAnalyzer,
                mRecordExecutor,
                CameraExecutors.highPriorityExecutor()
            )
            setOnImageAvailableListener(listener, mBackgroundHandler)
            mRecordListener = listener
            mRecordSurface = surface
        }
    }

    override fun getSurface(): Surface? {
        return mRecordSurface
    }

    @Throws(IOException::class)
    override fun create(absolutePath: String) {
        // The display rotation decides whether the renderer swaps width and height. With
        // maxShortSide set to the shortest side, calcScale returns 1, so the output keeps the
        // record size.
        val displayRotation = mOrientationManager.getDisplayRotation()
        // Set in init, which throws before this point if no size was found.
        val recordSize = mRecordSize!!
        val renderer = ImageRecorderRenderer(
            absolutePath,
            recordSize,
            displayRotation,
            maxShortSide = recordSize.shortestSide
        )
        // If prepare fails, the new renderer's MediaRecorder is released before rethrowing, and
        // mRenderer keeps its earlier value.
        try {
            renderer.prepare()
        } catch (e: Exception) {
            renderer.release()
            throw e
        }
        mRenderer = renderer
    }

    /**
     * The flag is set only after the renderer has started, so the analyzer never draws into a
     * recorder that is not yet running.
     */
    override fun start() {
        mRenderer?.start()
        mRecording.set(true)
    }

    /**
     * The flag is cleared first, so new frames stop being drawn before the recorder is stopped and
     * reset.
     */
    override fun stop() {
        mRecording.set(false)
        mRenderer?.stop()
    }

    /**
     * The frame source is torn down before the renderer, and the executor is shut down last.
     * shutdown lets queued tasks finish but accepts no new ones.
     */
    override fun close() {
        mRecordImageReader?.also {
            CameraUtils.closeQuietly(it)
            mRecordImageReader = null
        }
        mRecordListener?.also {
            CameraUtils.closeQuietly(it)
            mRecordListener = null
        }
        clearRenderer()
        mRecordExecutor.shutdown()
    }

    /**
     * Release errors are swallowed, so close always goes on to shut down the executor.
     */
    private fun clearRenderer() {
        mRenderer?.also {
            try {
                it.release()
            } catch (e: Exception) {
                // do nothing
            }
            mRenderer = null
        }
    }

    override fun getPath(): String? {
        return mRenderer?.path
    }

    /**
     * Crops each bitmap to mSrcRect and scales it so the shorter side is at most maxShortSide,
     * then encodes it. The orientation hint is 0 because the bitmaps arrive already upright.
     */
    class ImageRecorderRenderer(
        val path: String,
        srcSize: Size,
        rotate: Int,
        rect: Rect? = null,
        maxShortSide: Int = 240
    ) {
        var mSurface: Surface? = null
        val mSrcRect: Rect
        val mScale: Float
        val mSize: Size
        val mMediaRecorder: MediaRecorder

        init {
            // A rotation of 90 or 270 swaps the sides, since the upright bitmap then has its width
            // and height exchanged.
            mSrcRect = rect ?: if (rotate % 180 == 0) {
                Rect(0, 0, srcSize.width, srcSize.height)
            } else {
                Rect(0, 0, srcSize.height, srcSize.width)
            }
            // Example: 640x480 with rotate 90 gives a 480x640 rect. With maxShortSide 240, the
            // scale is 240/480 = 0.5 and the output is 240x320.
            mScale = calcScale(maxShortSide, mSrcRect.width(), mSrcRect.height())
            mSize = Size((mSrcRect.width() * mScale).toInt(), (mSrcRect.height() * mScale).toInt())
            mMediaRecorder = CameraRecorder.createMediaRecorder(
                path,
                mSize,
                0,
            )
        }

        companion object {
            // Scales down so that the shorter side is at most maxShortSide
            private fun calcScale(maxShortSide: Int, width: Int, height: Int): Float {
                val min = min(width, height)
                return if (min <= maxShortSide) {
                    1f
                } else {
                    maxShortSide.toFloat() / min
                }
            }
        }

        @Throws(IOException::class)
        fun prepare() {
            mMediaRecorder.prepare()
            mSurface = mMediaRecorder.surface
        }

        fun start() {
            mMediaRecorder.start()
        }

        /**
         * Stop errors, such as an IllegalStateException when the recorder never started, are
         * ignored, and reset always runs. After reset, the MediaRecorder is idle and needs full
         * configuration again before it can record.
         */
        fun stop() {
            try {
                mMediaRecorder.stop()
            } catch (ex: CameraAccessException) {
                // do nothing;
            } catch (ex: IllegalStateException) {
                // do nothing;
            }
            mMediaRecorder.reset()
        }

        fun release() {
            // Any failure in reset or release is swallowed, so the caller's cleanup always
            // continues.
            try {
                mMediaRecorder.apply {
                    reset()
                    release()
                }
            } catch (e: Exception) {
                // do nothing
            }
        }

        /**
         * Returns without drawing when there is no bitmap or prepare has not run. mSrcRect must
         * lie within the bitmap. For example, a 480x640 bitmap at scale 0.5 becomes 240x320, which
         * matches mSize. The canvas is posted in finally even if drawing throws.
         */
        fun draw(bitmap: Bitmap?) {
            bitmap ?: return
            val surface = mSurface ?: return
            val canvas = surface.lockCanvas(null)
            try {
                val mx = Matrix().apply {
                    postScale(mScale, mScale)
                }
                canvas.drawBitmap(
                    Bitmap.createBitmap(
                        bitmap, mSrcRect.left, mSrcRect.top,
                        mSrcRect.width(), mSrcRect.height(),
                        mx, false
                    ),
                    0f, 0f, null
                )
            } finally {
                surface.unlockCanvasAndPost(canvas)
            }
        }
    }
}
