package com.beldavel.plugin.ble

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The Chileaf jump rope. "write" takes the command byte followed by its payload and sends them in the
 * rope's frame (0xFF, frame length, command, payload, checksum); notifications pass on as they come, as
 * in PlainBleVisitor. The UUIDs come from the config.
 */
class ChileafRopeVisitor(
    bleId: String,
    config: ChileafRopeVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : PlainBleVisitor(bleId, config, activity, messenger) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "write" -> {
                val value = call.arguments as ByteArray
                writeCommand(value[0], value.copyOfRange(1, value.size))
                result.success(null)
            }

            else -> {
                super.onMethodCall(call, result)
            }
        }
    }

    /**
     * The frame length counts the header, length, command and checksum bytes with the payload.
     */
    private fun writeCommand(cmd: Byte, data: ByteArray) {
        val command = (byteArrayOf(0xFF.toByte(), (data.size + 4).toByte(), cmd) + data).checkSum(fun(it: ByteArray): Int {    // 校验, 公式为 (256 - 字节总和低8位) ^ 0x3A
            // Returns 0..255. A sum low byte of 0x10 gives 0xF0 xor 0x3A = 0xCA, and a low byte of 0
            // gives 0x3A.
            return (((256u - (it.sumOf { b -> b.toUInt() }).toUByte().toUInt()) xor 0x3Au)).toUByte().toInt()
        })
        writeData(command)
    }

    class ChileafRopeVisitorConfig(others: Map<String, Any>) : BleVisitorConfig(
        others["serviceUuid"] as String, others["notifyUuid"] as String, others["writeUuid"] as String, others
    )
}
