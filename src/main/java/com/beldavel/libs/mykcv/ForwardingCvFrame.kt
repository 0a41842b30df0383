/*
 * Wraps another CvFrame and delegates metadata, images and reference counting to it under this
 * wrapper's lock, adding release listeners on top. Each release call releases the wrapped frame
 * and then notifies every registered listener with this wrapper, whatever count remains. Listeners
 * run outside the lock on a snapshot, so they can call back into the wrapper; a listener added
 * during notification is not called in that round.
 */
package com.beldavel.libs.mykcv

/**
 * 转发帧类
 * 用于对CvFrame进行包装和扩展功能
 *
 * @param mFrame 被包装的原始帧对象
 */
abstract class ForwardingCvFrame(protected val mFrame: CvFrame) : CvFrame {
    // 释放监听器集合
    private val mListeners = HashSet<OnCvFrameReleaseListener>()

    /**
     * 获取帧的时间戳
     * @return 时间戳
     */
    override fun ts(): Long {
        // The interface default reads meta().ts, so the timestamp comes from the wrapped frame's
        // metadata.
        return super.ts()
    }

    /**
     * 获取帧的元数据信息
     * @return 帧元数据
     */
    @Synchronized
    override fun meta(): CvFrameMeta {
        return mFrame.meta()
    }

    /**
     * 获取帧的RGB格式图像
     * @return RGB图像数据
     */
    @Synchronized
    override fun rgb(): CvImg {
        return mFrame.rgb()
    }

    /**
     * 获取帧的BGR格式图像
     * @return BGR图像数据
     */
    @Synchronized
    override fun bgr(): CvImg {
        return mFrame.bgr()
    }

    /**
     * 获取引用计数
     * @return 当前引用计数
     */
    @Synchronized
    override fun refCnt(): Int {
        return mFrame.refCnt()
    }

    /**
     * 增加引用计数
     */
    @Synchronized
    override fun retain() {
        mFrame.retain()
    }

    /**
     * 释放帧资源
     */
    override fun release() {
        synchronized(this) {
            mFrame.release()
        }
        notifyOnReleaseListeners()
    }

    /**
     * 添加释放监听器
     * @param listener 要添加的监听器
     */
    @Synchronized
    fun addOnReleaseListener(listener: OnCvFrameReleaseListener) {
        mListeners.add(listener)
    }

    /**
     * 通知所有释放监听器
     */
    protected open fun notifyOnReleaseListeners() {
        // 创建监听器集合的副本以避免并发修改问题
        val listeners = synchronized(this) {
            HashSet(mListeners)
        }
        listeners.forEach { it.onRelease(this) }
    }
}
