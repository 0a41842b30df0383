/*
 * Talks to one BLE device through the BleVisitor base. A "start" call writes a fixed command and
 * holds its Flutter reply until a packet with command code 0x03 arrives, while code 0x00 packets
 * become height and weight strings sent through invokeMethod. Other method calls go to the base
 * class, and other codes are ignored.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BerylBleVisitor: BleVisitor {

    /**
     * Fixes three UUID strings, the last two equal, and forwards the caller's others map
     * unchanged.
     */
    data class BerylBleVisitorConfig(
        override val others: Map<String, Any>,
    ): BleVisitorConfig(
        "0000FFE0-0000-1000-8000-00805F9B34FB",
        "0000FFE1-0000-1000-8000-00805F9B34FB",
        "0000FFE1-0000-1000-8000-00805F9B34FB",
        others,
    )
    private var startResult: MethodChannel.Result? = null
    constructor(
        bleId: String,
        config: BerylBleVisitorConfig,
        activity: Activity,
        messenger: BinaryMessenger
    ) : super(
        bleId,
        config,
        activity, messenger,
    )

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "start") {
            startResult = result
            // STX + "10000003" + ETX
            val cmd = byteArrayOf(0x2, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x33, 0x3)
            writeData(cmd)
        } else {
            super.onMethodCall(call, result)
        }
    }

    override fun onAccept(data: ByteArray) {
        val cmd = data.range(1).toUInt().toInt()
        when (cmd) {
            0x00 -> {
                // Height is in tenths and weight in hundredths, so raw 1755 gives "175.5" and raw
                // 7020 gives "70.2".
                val height = data.range(15, 2).toUInt()
                val weight = data.range(2, 2).toUInt()
                invokeMethod("accept", mapOf(
                    "height" to (height.toFloat() / 10.0f).toString(),
                    "weight" to (weight.toFloat() / 100.0f).toString(),
                ))
            }
            0x03 -> {
                startResult?.success(null)
                // Cleared so a repeated 0x03 packet cannot answer the same Result twice.
                startResult = null
            }
        }
    }

}
