/*
 * Talks to a tag over BLE with fixed 20-byte frames. Dart calls for version or battery become
 * request frames, and replies come back through onAccept. send stores each caller's Result in
 * resultMap under its command before writing, and onAccept takes it out by the reply's command
 * byte. DATA frames answer no request and are handed to invokeMethod as accept.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import android.util.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.nio.charset.Charset
import java.util.Date

class KeliBleVisitor(
    bleId: String,
    config: KeliBleVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : BleVisitor(bleId, config, activity, messenger) {

    /**
     * Holds one pending Result per command, so a second request of the same type before the reply
     * replaces the first.
     */
    private val resultMap = mutableMapOf<KeliTagCmdType, MethodChannel.Result>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getVersion" -> {
                send(result, KeliTagCmdType.GET_VERSION)
            }

            "getBattery" -> {
                send(result, KeliTagCmdType.GET_BATTERY)
            }

            else -> {
                super.onMethodCall(call, result)
            }
        }
    }

    override fun onAccept(data: ByteArray) {
        Log.i("BleVisitor", "${Date()}" + data.toHexString(" "))
        // Every frame starts with the 0xF8 header byte and a command byte; others are dropped
        if (data.size < 2 || data[0].toUByte() != 0xF8u.toUByte())
            return
        val type =
            KeliTagCmdType.values().firstOrNull { it.value == data[1].toUByte().toInt() } ?: return
        // The entry is removed for every recognised frame; when nothing was pending, the
        // result?.success calls below do nothing.
        val result = resultMap.remove(type)
        when (type) {
            KeliTagCmdType.DATA -> {
                invokeMethod("accept", mapOf("value" to data.range(2, 4).toUInt().toLong()))
            }

            KeliTagCmdType.GET_VERSION -> {
                result?.success(String(data.range(2, 17, true), Charset.defaultCharset()))
            }

            KeliTagCmdType.GET_BATTERY -> {
                result?.success(data[2].toUInt().toInt())
            }

            else -> {
                result?.success(true)
            }
        }
    }

    private fun send(result: MethodChannel.Result, cmd: KeliTagCmdType, data: ByteArray? = null) {
        resultMap[cmd] = result
        val bytes = ByteArray(20)
        bytes[0] = (-8).toByte()
        bytes[1] = cmd.value.toByte()
        // The payload starts at index 2, so up to 17 bytes stays clear of the checksum byte at
        // index 19.
        data?.forEachIndexed { index, b -> bytes[index + 2] = b }
        // The last byte carries the checksum of the whole frame
        var sum = 0
        bytes.forEach { sum += it.toUByte().toInt() }
        // Only the low 8 bits of the sum are kept: a bare GET_VERSION frame sums 0xF8 + 0x21 =
        // 281, which is stored as 25 (0x19).
        bytes[19] = sum.toByte()
        Log.i("BleVisitor", "${Date()} REQ: ${bytes.toHexString(" ")}")
        super.writeData(bytes)
    }

    enum class KeliTagCmdType(val value: Int) {
        GET_VERSION(0x21),
        GET_BATTERY(0x22),
        DATA(0x31)
    }

    data class KeliBleVisitorConfig(override val others: Map<String, Any>) :
        BleVisitorConfig("", "", "", others)
}
