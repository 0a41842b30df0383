/*
 * Throttles camera frames so the handler works on one frame at a time, on its own thread, and only
 * the newest waiting frame is kept. onFrame retains each frame, and process, under the object
 * lock, drops it, posts it wrapped in CacheCvFrame, or caches it while the posted frame is still
 * busy. When a posted frame is released after the handler returns, its release listener schedules
 * analyzeCachedImage, which sends the cached frame back through process. close stops further
 * posting and frees the cached frame.
 */
package com.beldavel.plugins.pose.image

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameListener
import com.beldavel.libs.mykcv.ForwardingCvFrame
import com.beldavel.plugins.pose.executor.CameraExecutors
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ThrottleCvFrameListener(
    private val mHandler: CvFrameListener) : AutoCloseable {

    /**
     * Frame waiting while the posted one is still being handled; a newer frame releases and
     * replaces it, so at most one frame waits.
     */
    private var mCachedFrame: CvFrame? = null
    private val mHandleExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val mBackgroundExecutor: Executor = CameraExecutors.highPriorityExecutor()
    private val mIsClosed = AtomicBoolean(false)
    /**
     * Timestamp of the last posted frame; a later frame that is not newer than this is dropped.
     */
    private val mPostedFrameTs = AtomicLong()
    private val mPostedFrame = AtomicReference<CacheCvFrame>()

    fun onFrame(frame: CvFrame) {
        frame.retain()
        process(frame)
    }

    @Synchronized
    private fun process(frame: CvFrame) {
        if (isClosed()) {
            frame.release()
            return
        }
        val postedFrame = mPostedFrame.get()
        // Example: after a frame with ts 100 is posted, an incoming frame with ts 100 or 90 is
        // released here.
        if (postedFrame != null && frame.ts() <= mPostedFrameTs.get()) {
            // Image already posted. Discard the given one.
            frame.release()
        } else if (postedFrame == null || postedFrame.isReleased()) {
            // Post the image if no image is being analyzed OR the previous image was released (i.e.
            // the analysis completed).
            val newPostedImage = CacheCvFrame(frame, this)
            mPostedFrame.set(newPostedImage)
            mPostedFrameTs.set(newPostedImage.ts())
            // The release sits in finally so the release listener fires even if the handler
            // throws, and that listener is what lets a cached frame get handled.
            mHandleExecutor.execute {
                try {
                    mHandler.onFrame(newPostedImage)
                } finally {
                    newPostedImage.release()
                }
            }
        } else {
            // Previous analysis did not complete. Cache this image unless there was already an
            // unanalyzed image.
            mCachedFrame?.release()
            mCachedFrame = frame
        }
    }

    @Synchronized
    fun analyzeCachedImage() {
        // The field is cleared before calling process so that, if the posted frame is still busy,
        // process can cache this frame again without releasing it as the old cached one.
        mCachedFrame?.let {
            mCachedFrame = null
            process(it)
        }
    }

    @Synchronized
    override fun close() {
        mIsClosed.set(true)
        mCachedFrame?.release()
        mCachedFrame = null
        mHandleExecutor.shutdown()
    }

    fun isClosed(): Boolean {
        return mIsClosed.get()
    }

    class CacheCvFrame(frame: CvFrame, mThrottler: ThrottleCvFrameListener) :
        ForwardingCvFrame(frame) {

        /**
         * Held weakly so the wrapper does not keep the throttler reachable; if the throttler is
         * gone, release only sets the flag.
         */
        private val mReference: WeakReference<ThrottleCvFrameListener> = WeakReference(mThrottler)

        var mReleased = false

        init {
            addOnReleaseListener {
                mReleased = true
                val t: ThrottleCvFrameListener = mReference.get() ?: return@addOnReleaseListener
                if (!t.isClosed()) {
                    // Runs on the background executor rather than on the releasing thread, because
                    // analyzeCachedImage needs the throttler's lock.
                    t.mBackgroundExecutor.execute { t.analyzeCachedImage() }
                }
            }
        }

        fun isReleased(): Boolean {
            return mReleased
        }
    }
}
