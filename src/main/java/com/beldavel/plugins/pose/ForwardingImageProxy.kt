/*
 * Wraps another ImageProxy and delegates each overridden accessor to it under the wrapper's
 * monitor, so subclasses can override selected members only. close closes the wrapped image while
 * holding the lock and then notifies registered close listeners after releasing it. Notification
 * iterates a snapshot copied under the lock, so a listener can register further listeners without
 * a concurrent-modification error. Listeners added during a notification are not called in that
 * round.
 */
package com.beldavel.plugins.pose

import android.media.Image

abstract class ForwardingImageProxy
/**
 * 图片转发代理
 *
 * [mImage] 被转发的原始图片数据
 */
    (protected val mImage: ImageProxy) : ImageProxy {
    // Being a HashSet, it drops repeated registrations of the same listener, so each one runs once
    // per close.
    private val mOnImageCloseListeners = HashSet<OnImageCloseListener>()

    override fun close() {
        synchronized(this) {
            mImage.close()
        }
        notifyOnImageCloseListeners()
    }

    @Synchronized
    override fun getImage(): Image {
        return mImage.getImage()
    }

    @Synchronized
    override fun getWidth(): Int {
        return mImage.getWidth()
    }

    @Synchronized
    override fun getHeight(): Int {
        return mImage.getHeight()
    }

    @Synchronized
    override fun getTimestamp(): Long {
        return mImage.getTimestamp()
    }

    /**
     * 添加一个 [OnImageCloseListener]
     *
     * @param listener 关闭图片的通知回调
     */
    @Synchronized
    open fun addOnImageCloseListener(listener: OnImageCloseListener) {
        mOnImageCloseListeners.add(listener)
    }

    /**
     * 通知图片关闭的消息
     */
    protected open fun notifyOnImageCloseListeners() {
        // The copy is taken under the lock but the loop runs outside it, so listener callbacks
        // never hold this object's monitor.
        val onImageCloseListeners = synchronized(this) {
            HashSet(mOnImageCloseListeners)
        }
        for (listener in onImageCloseListeners) {
            listener.onImageClose(this)
        }
    }

    @Synchronized
    override fun getRotationDegrees(): Int {
        return mImage.getRotationDegrees()
    }
}
