/*
 * Gives analysis code one shared context: it holds the activity, the Flutter messenger and a
 * coroutine scope, and sends every message to Dart through the main thread. Background work starts
 * through launch on the supplied scope and can use defaultDispatcher or ioDispatcher. Errors and
 * progress reach Dart as calls on the device channel, while replies to a pending call go through
 * finish or error.
 */
package com.beldavel.plugins.pose.func

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.JobProgress

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AnalyzerContext(
    activity: Activity,
    messenger: BinaryMessenger,
    mScope: CoroutineScope,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    val mScope: CoroutineScope

    val activity: Activity
    val messenger: BinaryMessenger
    val deviceChannel: MethodChannel // 发送MethodCall给Dart
    val handler: Handler

    init {
        this.activity = activity
        this.messenger = messenger
        this.deviceChannel = MethodChannel(messenger, "plugins.beldavel.com/pose/device")
        this.mScope = mScope
        // The handler is bound to the main looper, so channel calls run on the platform thread
        // that Flutter channels require, whichever coroutine thread calls these methods.
        handler = Handler(Looper.getMainLooper())
    }

    private fun sendDevice(eventType: DartMessenger.DeviceEventType, args: Map<String, Any>) {
        // Posting returns at once, and events are delivered later in the order they were posted.
        handler.post { deviceChannel.invokeMethod(eventType.method, args) }
    }

    fun sendError(code: String, msg: String) {
        sendDevice(
            DartMessenger.DeviceEventType.ERROR,
            mapOf("code" to code, "msg" to msg)
        )
    }

    fun sendModelLoadError(modelName: String) {
        sendError("MODEL_LOAD_ERR", "加载[$modelName]失败，请退出当前页面，并在网络优良的环境重新访问")
    }

    /**
     * Progress is serialized into one JSON string under the "json" key rather than sent as a map.
     */
    fun sendJobProgress(progress: JobProgress) {
        sendDevice(
            DartMessenger.DeviceEventType.PROGRESS,
            mapOf("json" to JSON.stringify(progress))
        )
    }

    /**
     * A Result takes a single reply, so call either finish or error for it, not both.
     */
    fun finish(result: MethodChannel.Result, payload: Any?) {
        handler.post { result.success(payload) }
    }

    fun error(
        result: MethodChannel.Result,
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?
    ) {
        handler.post { result.error(errorCode, errorMessage, errorDetails) }
    }

    val defaultDispatcher: CoroutineDispatcher = defaultDispatcher
    val ioDispatcher: CoroutineDispatcher = ioDispatcher
    fun launch(
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // Jobs are children of mScope, so cancelling that scope cancels them, and an empty context
        // keeps the scope's own dispatcher.
        return mScope.launch(context, start, block)
    }
}
