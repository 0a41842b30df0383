package com.beldavel.plugins.pose

/**
 * Callers get a string code and a message, both non-null.
 */
interface ErrorCallback {
    /**
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     */
    fun onError(errorCode: String, errorMessage: String): Unit
}
