/*
 * Sets a number on a tag device over BLE for a Flutter method channel. setNo parks the channel
 * result in resultMap and writes a 20-byte frame with header 0xA8, and onAccept completes that
 * result with true once a reply with header 0xA8 carries the same command byte.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Date

class SouSouTagBleVisitor(
    bleId: String,
    config: SouSouTagBleVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : BleVisitor(bleId, config, activity, messenger) {
    data class SouSouTagBleVisitorConfig(
        override val others: Map<String, Any>
    ) : BleVisitorConfig(
        "00000001-0000-1000-8000-00805F9B34FB",
        "00000003-0000-1000-8000-00805F9B34FB",
        "00000002-0000-1000-8000-00805F9B34FB",
        others
    )

    /**
     * There is only one command, and its code 0x38 is matched against byte 1 of replies.
     */
    enum class SouSouTagCmdType(val value: Int) {
        SET_NO(0x38),
    }

    private val resultMap = mutableMapOf<SouSouTagCmdType, MethodChannel.Result>()

    override fun onAccept(data: ByteArray) {
        Log.i("BleVisitor", "${Date()} RSP: ${data.toHexString(" ")}")
        if (data.size < 2) {
            return
        }
        // Unlike the run visitor, this visitor handles only frames with header 0xA8.
        if (data[0].toInt() and 0xFF != 0xA8) {
            return
        }
        val code = data[1].toInt() and 0xFF
        val cmd = SouSouTagCmdType.values().firstOrNull { it.value == code } ?: return
        val result = resultMap.remove(cmd)
        result?.success(true)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setNo" -> {
                // The argument must be an Int, and its low 8 bits become byte 2 of the frame.
                val no = call.arguments as Int
                send(result, SouSouTagCmdType.SET_NO, byteArrayOf(no.toByte()))
            }

            else -> super.onMethodCall(call, result)
        }
    }

    /**
     * Byte 0 is 0xA8, byte 1 the command and byte 2 onward the payload, while byte 19 holds the
     * low 8 bits of the sum of bytes 0 to 18; so setNo(5) sends A8 38 05, then zeros, then E5.
     */
    private fun send(
        result: MethodChannel.Result,
        cmd: SouSouTagCmdType,
        data: ByteArray? = null
    ) {
        resultMap[cmd] = result
        val source = ByteArray(20)
        source[0] = 0xA8.toByte()
        source[1] = cmd.value.toByte()
        data?.also {
            var i = 2
            it.forEach { value ->
                source[i++] = value
            }
        }
        // last byte carries the checksum of the frame
        source[19] = source.sum().toByte()
        Log.i("BleVisitor", "${Date()} REQ: ${source.toHexString(" ")}")
        super.writeData(source)
    }
}
