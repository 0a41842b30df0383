/*
 * Callback that receives the ImageProxy whose close is being reported.
 */
package com.beldavel.plugins.pose

fun interface OnImageCloseListener {
    /**
     * 监听当前图片的关闭，一般是 [ImageProxy.close]
     */
    fun onImageClose(image: ImageProxy)
}
