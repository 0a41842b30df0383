/*
 * Passes raw bytes straight through: Dart's write call goes to writeData unchanged, and every
 * notification goes to invokeMethod as accept without parsing.
 */
package com.beldavel.plugin.ble

import android.app.Activity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

open class PlainBleVisitor(
    bleId: String,
    config: BleVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : BleVisitor(bleId, config, activity, messenger) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "write" -> {
                // Anything other than a byte array, which is what Flutter's standard codec makes
                // of a Uint8List, makes this cast throw.
                val value = call.arguments as ByteArray
                writeData(value)
                // Answered as soon as the write is issued, not when the device responds.
                result.success(null)
            }

            else -> {
                super.onMethodCall(call, result)
            }
        }
    }

    override fun onAccept(data: ByteArray) {
        invokeMethod("accept", data)
    }

    /**
     * A missing key or a non-string value makes construction throw.
     */
    data class PlainBleVisitorConfig(override val others: Map<String, Any>) :
        BleVisitorConfig(
            others["serviceUuid"] as String,
            others["notifyUuid"] as String,
            others["writeUuid"] as String,
            others
        )
}
