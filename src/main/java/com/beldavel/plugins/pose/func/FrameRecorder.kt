/*
 * Records frames into an MPEG-4 video by drawing each one onto a MediaRecorder input surface,
 * resized and stamped with its timestamp. The outer class holds the current renderer in a field
 * and gates drawing with an atomic recording flag: create must run before start, and paint draws
 * only while the flag is set. paint, stop and close share the object lock, so a frame that is
 * being drawn finishes before the recorder is stopped or released. The nested renderer derives the
 * output size from the source size, the rotation and a cap on the short side, and derives the
 * bitrate from that size.
 */
package com.beldavel.plugins.pose.func

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.util.Size
import android.view.Surface
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.Corner
import com.beldavel.libs.mykcv.core.IntColor
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.plugins.pose.model.shortestSide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

/**
 * The shortest side of mTargetSize becomes the renderer's cap on the output short side; the
 * rotation is used only to orient the source rectangle.
 */
class FrameRecorder(
    val mTargetSize: Size,
    val mSrcSize: Size,
    val rotate: Int,
    val activity: Activity
) : AutoCloseable {
    val mRecording = AtomicBoolean(false)
    private var mRenderer: FrameRecorderRenderer? = null

    fun create(absolutePath: String) {
        // No rect is passed, so the renderer builds the source rectangle from mSrcSize and rotate.
        val renderer = FrameRecorderRenderer(
            absolutePath,
            mSrcSize,
            rotate,
            null,
            mTargetSize.shortestSide,
            activity
        )

        // prepare runs before assignment, so if it throws, mRenderer keeps its previous value
        // instead of holding an unprepared recorder, and the new recorder is released.
        try {
            renderer.prepare()
        } catch (e: Exception) {
            renderer.release()
            throw e
        }
        mRenderer = renderer
    }

    /**
     * The flag is set even when create was never called; paint then does nothing because mRenderer
     * is null.
     */
    fun start() {
        mRenderer?.start()
        mRecording.set(true)
    }

    @Synchronized
    fun stop() {
        // The flag is cleared before stopping, so new paint calls return early instead of drawing
        // into a recorder that is being stopped; a draw already running holds the lock until done.
        mRecording.set(false)
        mRenderer?.stop()
    }

    @Synchronized
    override fun close() {
        clearRenderer()
    }

    /**
     * Errors from release are swallowed, so close always clears the field and can be called again
     * safely.
     */
    private fun clearRenderer() {
        mRenderer?.apply {
            try {
                release()
            } catch (_: Exception) {
            }
        }

        mRenderer = null
    }

    val path: String?
        get() = mRenderer?.path

    val isRecording get() = mRecording.get()

    @Synchronized
    fun paint(frame: CvFrame) {
        if (!mRecording.get()) return

        // The retain/release pair keeps the frame referenced for the whole draw, and release runs
        // in finally even if draw throws.
        frame.retain()

        try {
            mRenderer?.draw(frame)
        } finally {
            frame.release()
        }
    }

    class FrameRecorderRenderer(
        val path: String,
        srcSize: Size,
        rotate: Int,
        rect: Rect? = null,
        p: Int = 240,
        activity: Activity
    ) {
        /**
         * When rotate is not a multiple of 180, width and height swap; for example, 1280x720 with
         * rotate 90 gives a 720x1280 rectangle.
         */
        val mSrcRect: Rect = (rect ?: let {
            if (rotate % 180 == 0) {
                Rect(0, 0, srcSize.width, srcSize.height)
            } else {
                Rect(0, 0, srcSize.height, srcSize.width)
            }
        })

        val mScale: Float = calcScale(p, mSrcRect.width(), mSrcRect.height())
        val mSize: Size

        var mSurface: Surface? = null

        init {
            // Example: a 1280x720 rectangle with p = 360 gives mScale 0.5 and an output size of
            // 640x360; ceil keeps a fractional size from rounding down.
            val w = ceil(mSrcRect.width() * mScale).toInt()
            val h = ceil(mSrcRect.height() * mScale).toInt()

            mSize = Size(w, h)
        }

        /**
         * Kotlin runs property initializers and init blocks in order, so mSize is already set
         * here; the orientation hint passed is 0.
         */
        val mMediaRecorder = createMediaRecorder(path, mSize, 0, activity)

        fun prepare() {
            mMediaRecorder.prepare()

            // The input surface exists only after prepare; until then draw returns without
            // drawing.
            mSurface = mMediaRecorder.surface
        }

        fun start() {
            mMediaRecorder.start()
        }

        /**
         * Errors from stop are ignored so that reset still runs and returns the recorder to its
         * initial state; it must be configured again before another start.
         */
        fun stop() {
            try {
                mMediaRecorder.apply {
                    setOnErrorListener(null)
                    setPreviewDisplay(null)
                    stop()
                }
            } catch (_: Exception) {
            }

            mMediaRecorder.reset()
        }

        fun release() {
            try {
                mMediaRecorder.apply {
                    setOnErrorListener(null)
                    reset()
                    release()
                }
            } catch (_: Exception) {
            }
        }

        fun draw(frame: CvFrame) {
            val img = frame.rgb()

            val surface = mSurface ?: return

            var canvas: Canvas? = null
            var bitmap: Bitmap? = null
            var dst: CvImg? = null

            try {
                canvas = surface.lockCanvas(null)

                // Resizing is skipped when the image already has the output size, and dst is then
                // the frame's own image, so the timestamp is drawn into that image.
                dst = if (img.w == mSize.width && img.h == mSize.height) {
                    img
                } else {
                    MykCvJni.resize(
                        img,
                        ResizeOption(
                            mSize.width,
                            mSize.height,
                            true,
                            true,
                            false,
                            true
                        )
                    )
                }

                drawTime(dst, frame.ts())

                bitmap = MykCvJni.toBitmap(dst)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
            } catch (t: Throwable) {
                Log.e("FrameRecorder", "draw canvas error: $t")
            } finally {
                if (canvas != null) {
                    surface.unlockCanvasAndPost(canvas)
                }
                bitmap?.recycle()
                if (dst != null && dst != img) {
                    dst.close()
                }
            }
        }

        /**
         * Text scale is the short side divided by 720: a 360-pixel short side gives 0.5 with
         * thickness 1, and 1080 gives 1.5 with thickness 2. ts is formatted as epoch milliseconds,
         * white on black, anchored at Corner.TR with origin (5, 5).
         */
        private fun drawTime(dst: CvImg, ts: Long) {
            val size = minOf(dst.w, dst.h)

            val now = Date(ts)
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())


            val timeStr = sdf.format(now)
            val scale = size / 720f
            val thickness = if (size >= 720) 2 else 1
            val color = IntColor(255, 255, 255)
            val bg = IntColor(0, 0, 0)
            val origin = Point2d(5f, 5f)

            MykCvJni.drawText(
                dst,
                timeStr,
                scale,
                thickness,
                color,
                bg,
                Corner.TR,
                origin
            )
        }

        companion object {

            fun createMediaRecorder(
                absolutePath: String,
                size: Size,
                orientation: Int,
                activity: Activity
            ) = if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and later the recorder is built with the activity as its Context.
                MediaRecorder(activity)
            } else {
                MediaRecorder()
            }.apply {
                // MediaRecorder requires the sources to be set before the output format, and the
                // format before the file, encoders and video settings, which is the order used
                // here.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(absolutePath)
                setVideoEncodingBitRate(calcBitrate(size))
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOrientationHint(orientation)
                Log.i("FrameRecorder", "set video size after...")
                setVideoSize(size.width, size.height)
                setVideoFrameRate(30)
            }

            /**
             * Example: 640x360 gives 640*360*3 = 691200; 1280x720 has a short side of at least
             * 720, so 2764800 is cut by 0.8 to 2211840.
             */
            private fun calcBitrate(size: Size): Int {
                val min = minOf(size.width, size.height)
                val rawRate = size.width * size.height * 3
                return if (min >= 720) {
                    (rawRate * .8).toInt()
                } else {
                    rawRate
                }
            }

            /**
             * Only downscales: if the short side is at or below p the scale is 1, otherwise the
             * short side is scaled to p.
             */
            private fun calcScale(
                p: Int,
                width: Int,
                height: Int
            ) = minOf(width, height).let {
                if (it <= p) {
                    1f
                } else {
                    p / it.toFloat()
                }
            }
        }
    }

}
