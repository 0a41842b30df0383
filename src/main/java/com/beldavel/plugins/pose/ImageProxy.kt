package com.beldavel.plugins.pose

import android.annotation.SuppressLint
import android.media.Image
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.RawCvFrame

/**
 * this class like [androidx.camera.core.ImageProxy]
 *
 */
interface ImageProxy : AutoCloseable {

    /**
     * 关闭此图像，以便接收下一帧。
     *
     * 关闭后不得再访问此图像的任何数据。
     */
    override fun close()

    /**
     * Returns the image height.
     */
    fun getHeight(): Int

    /**
     * Returns the image width.
     */
    fun getWidth(): Int

    /**
     * Returns the degrees image must be rotated clockwise for display.
     */
    fun getRotationDegrees(): Int

    /**
     * 获取给定图像的时间戳（纳秒）。
     */
    fun getTimestamp(): Long

    /**
     * @return 这个 image 底层的 image 代理
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun getImage(): Image

    /**
     * With useNowTs the wall-clock time in ms is used. Otherwise the image timestamp goes from ns
     * to ms, e.g. 1_500_000_000 ns gives 1500.
     */
    fun toCvFrame(useNowTs: Boolean = false): CvFrame {
        val timestamp: Long = if (useNowTs) {
            System.currentTimeMillis()
        } else {
            getTimestamp() / 1000 / 1000
        }
        return RawCvFrame.ofImage(
            getImage(),
            getRotationDegrees(),
            timestamp
        )
    }
}
