package com.beldavel.libs.mykcv

/**
 * 帧释放监听器接口
 * 用于监听CvFrame释放事件
 */
fun interface OnCvFrameReleaseListener {

    /**
     * 帧释放时回调
     * @param frame 被释放的帧对象
     */
    fun onRelease(frame: CvFrame)
}
