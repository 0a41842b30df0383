/*
 * Drives a device over a text protocol. online and start each write a short command string and
 * keep the caller's Result until the matching text reply arrives in onAccept. Any other
 * notification is parsed as a measurement and sent to invokeMethod as accept, with height and
 * weight as strings.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import android.util.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.text.Charsets

class ShzncBleVisitor(
    bleId: String,
    config: ShzncBleVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : BleVisitor(bleId, config, activity, messenger) {

    private var onlineResult: MethodChannel.Result? = null

    private var startResult: MethodChannel.Result? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "online" -> {
                onlineResult = result
                writeText("10$")
            }

            "start" -> {
                startResult = result
                writeText("11$")
            }

            else -> {
                super.onMethodCall(call, result)
            }
        }
    }

    override fun onAccept(data: ByteArray) {
        Log.i("", data.toHexString(" "))
        val content = data.toString(Charsets.UTF_8)
        // Replies are compared as whole UTF-8 strings: online is answered by "60$", while start is
        // answered by the same "11$" it sent.
        if (content == "60$") {
            onlineResult?.success(null)
        } else if (content == "11$") {
            startResult?.success(null)
        } else if (content.startsWith("")) {
            // The first part supplies weight and the second height, each taking the second piece
            // of its own split; fewer pieces make the indexing throw.
            val values = content.split(*charArrayOf())
            invokeMethod(
                "accept",
                mapOf(
                    "height" to values[1].split(*charArrayOf())[1],
                    "weight" to values[0].split(*charArrayOf())[1]
                )
            )
        }
    }

    data class ShzncBleVisitorConfig(override val others: Map<String, Any>) :
        BleVisitorConfig("", "", "", others)
}
