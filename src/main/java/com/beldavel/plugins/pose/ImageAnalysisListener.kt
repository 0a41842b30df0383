/*
 * Receives frames from an ImageReader, tags each with the current display rotation, and posts at
 * most one at a time to the analyzer on the analysis executor, keeping only the newest waiting
 * frame in a one-slot cache. Closing the posted proxy runs the listener it registers, which
 * schedules analyzeCachedImage on the background executor to feed the cached frame back through
 * analyze. Frames whose timestamp is not newer than the last posted one are closed and dropped, as
 * are frames arriving after close(). open() resumes intake.
 */
package com.beldavel.plugins.pose

import android.media.ImageReader
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 接收从 [ImageReader.OnImageAvailableListener] 提供的帧图像，并在给定执行器上提供一个 [ImageProxy]，用于分析。
 *
 * 该分析器在“自由运行”模式下运行，当分析器正在处理图像时，新的图像会被缓存并替换之前缓存的图像；处于运行中的分析器将完成处理，然后使用最新的图像获取下一帧。
 *
 * 图像以获取顺序接收，无序情况不会传递给分析器。
 *
 * 由 [ImageReader.OnImageAvailableListener] 调用不能同时返回两个输入。
 */
class ImageAnalysisListener(
    val orientationManager: DeviceOrientationManager,
    val mAnalyzer: ImageAnalyzer,
    val mAnalysisExecutor: Executor,
    @Suppress("MemberVisibilityCanBePrivate")
    val mBackgroundExecutor: Executor
) : ImageReader.OnImageAvailableListener, AutoCloseable {

    private val mIsClosed = AtomicBoolean(false)
    private val mPostedImageTimestamp: AtomicLong = AtomicLong()
    private val mPostedImage = AtomicReference<CacheAnalyzingImageProxy>()

    private var mCachedImage: ImageProxy? = null

    override fun onImageAvailable(reader: ImageReader) {
        val image = reader.acquireNextImage()
        if (image != null) {
            val displayRotation = orientationManager.getDisplayRotation()
            analyze(RawImageProxy(image, displayRotation))
        }
    }

    /**
     * 分析给定的图像是否应直接分析，或缓存到下次分析。
     */
    @Synchronized
    private fun analyze(image: ImageProxy) {
        if (isClosed) {
            image.close()
            return
        }

        //判断缓冲区是否有可用图像，如果没有，分析新图像；
        // 如果有图像在等待处理，或者当前正在处理图像，则缓存新图像。
        val previousImage = mPostedImage.get()
        // The last posted timestamp stays after its proxy closes, so a frame must be strictly
        // newer: with 100 posted, an arriving 100 or 90 is dropped.
        if (previousImage != null && image.getTimestamp() <= mPostedImageTimestamp.get()) {
            // 带有较早或重复时间戳的图像将被丢弃。
            // 这可以 onImageAvailable 被有序/无序调用和/或快门速度大于帧速率时发生。
            image.close()
            return
        }

        // A proxy marks itself closed in its close listener, so a finished analysis frees the
        // slot.
        if (previousImage == null || previousImage.isClosed) {
            //没有图像正在处理，让我们开始处理此图像。
            // 创建一个新代理，该代理 clean-up 在关闭时会分析下一个图像。
            val proxy = CacheAnalyzingImageProxy(image, this)
            mPostedImage.set(proxy)
            mPostedImageTimestamp.set(proxy.getTimestamp())
            mAnalysisExecutor.execute {
                try {
                    mAnalyzer.analyze(proxy)
                } catch (e: Exception) {
                    // Closing on failure still runs the close listener, so the cached frame is
                    // picked up and the slot does not stay busy.
                    proxy.close()
                }
            }
        } else {
            //图像正在处理的中间状态，请将此图像放入缓存
            mCachedImage?.close()
            mCachedImage = image
        }
    }

    /**
     * 分析已缓存的图像。
     */
    @Synchronized
    fun analyzeCachedImage() {
        val image = mCachedImage
        if (image != null) {
            // Cleared first so that analyze, if the slot is still busy, does not close this same
            // image while re-caching it.
            mCachedImage = null
            analyze(image)
        }
    }

    fun open() {
        mIsClosed.set(false)
    }

    @Synchronized
    override fun close() {
        // The in-flight proxy is left to finish, and its close listener then schedules nothing
        // because isClosed is true.
        mIsClosed.set(true)
        mCachedImage?.close()
        mCachedImage = null
    }

    val isClosed: Boolean
        get() = mIsClosed.get()

    /**
     * 为帧 提供 ImageProxy，当此图像关闭后，进行下一帧的下一步处理。
     *
     * 此代理充当当前和下一个图像之间的 gate。如果下一帧在帧处理完成之前到达，它将
     * 被缓存在 [ImageAnalysisListener] 中。
     */
    class CacheAnalyzingImageProxy(
        image: ImageProxy,
        nonBlockingAnalyzer: ImageAnalysisListener
    ) : ForwardingImageProxy(image) {
        private val mReference: WeakReference<ImageAnalysisListener> = WeakReference(nonBlockingAnalyzer)

        var mClosed = false

        val isClosed: Boolean
            get() = mClosed

        init {
            addOnImageCloseListener {
                mClosed = true
                val analyzer = mReference.get()
                //分析器仍存在且未关闭时，在后台执行器上分析缓存的图像
                if (analyzer != null && !analyzer.isClosed) {
                    analyzer.mBackgroundExecutor.execute { analyzer.analyzeCachedImage() }
                }
            }
        }

    }
}
