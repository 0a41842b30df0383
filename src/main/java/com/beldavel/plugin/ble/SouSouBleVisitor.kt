/*
 * Bridges a Flutter method channel to one BLE device. Each Dart call in onMethodCall becomes a
 * 20-byte frame that send builds and the base class writes, and device notifications come back
 * through onAccept. A reply completes the waiting MethodChannel.Result stored in resultMap under
 * the command byte at index 1. READ_DATA frames are decoded according to mode, which only setMode
 * changes, and are pushed to Dart as "accept" calls; while mode is 0 every reading is dropped.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.charset.Charset
import java.util.Date

class SouSouBleVisitor(bleId: String, config: SouSouBleVisitorConfig, activity: Activity, messenger: BinaryMessenger) : BleVisitor(bleId, config, activity, messenger) {

    @Suppress("DEPRECATED")
    override fun onAccept(response: ByteArray) {
        Log.i("BleVisitor", "${Date()} RSP: ${response.toHexString(" ")}")

        if (response.isEmpty())
            return

        // Frames starting with 0xA8, the header byte that send writes, are ignored.
        if (response[0].toUByte().toUInt() == 0xA8u)
            return

        if (response.size < 2)
            return

        // A command byte matching no enum value is dropped, and any waiting result stays in place.
        val cmdType = SouSouCmdType.values().firstOrNull { e -> e.value == response[1].toUByte().toInt() } ?: return

        // The result is removed before the branch, so a reply completes at most one pending call,
        // even when decoding below returns early.
        val result = resultMap.remove(cmdType)
        when (cmdType) {
            SouSouCmdType.READ_DATA -> {
                if (response.size < 12) return
                var ord = response[3].toInt()
                // The six address bytes from index 4 are reversed and printed as uppercase hex
                // pairs, so 11 22 33 44 55 66 gives 66:55:44:33:22:11.
                val mac = response.range(4, 6).reversedArray().joinToString(":") { e -> e.toUByte().toString(16).uppercase().padStart(2, '0') }
                val battery = response[10].toUInt().toInt()
                val rssi = response[11].toInt()
                val data = when (mode) {
                    in setOf(1) -> {
                        // Two raw fields, at index 12 and index 16, each have 200 subtracted and
                        // are divided by 10, so a raw 565 gives 36.5.
                        if (response.size < 18) return
                        "${(response.range(12, 2).toUInt().toInt() - 200) / 10.0f},${(response.range(16, 2).toUInt().toInt() - 200) / 10.0f}"
                    }
                    in setOf(2, 3, 5) -> {
                        if (response.size < 14) return
                        "${response.range(12, 2).toUInt()}"
                    }
                    in setOf(4) -> {
                        if (response.size < 16) return
                        // A nonzero byte 15 yields its negation. Otherwise h above 5 with m above
                        // 0 gives 94 plus m, so h=6 and m=3 give "97"; anything else gives "0".
                        val h = response.range(12, 1).toUInt().toInt()
                        val m = response.range(13, 1).toUInt().toInt()
                        val negative = response.range(15, 1).toInt()
                        if (negative > 0) "-$negative" else
                            if (h > 5 && m > 0) "${94 + m}" else "0"
                    }
                    in setOf(6, 7, 8, 9, 10, 11, 12) -> {
                        if (response.size < 15) return
                        // An even ord becomes 1 and an odd ord becomes 2; for example, 3 becomes
                        // 2.
                        ord = ord % 2 + 1
                        val a = response.range(12, 3).toUInt().toInt()
                        // Values at or below 350 report 0; for example, 1350 gives 10.0.
                        if (a > 350) "${(a - 350) / 100.0f}" else "0"
                    }
                    else ->
                        return
                }
                if ("00:00:00:00:00:00" == mac) return

                Log.i("BleVisitor", "${Date()} DATA: mac=$mac, ord=$ord, value=$data")

                // Readings are pushed to Dart unprompted, and no pending result is answered here.
                invokeMethod("accept", mapOf("ord" to ord, "mac" to mac, "rssi" to rssi, "battery" to battery, "data" to data))
            }
            SouSouCmdType.START_TIMER -> {
                result?.success(true)
            }
            SouSouCmdType.STOP_TIMER -> {
                result?.success(true)
            }
            SouSouCmdType.GET_VERSION -> {
                // Takes up to 15 bytes from index 2. A 20-byte reply gives indices 2 to 16, while
                // a 5-byte reply gives only 3 bytes.
                val version = String(response.range(2, minOf(15, response.size - 2)), Charset.defaultCharset())
                result?.success(version)
            }
            SouSouCmdType.GET_BATTERY -> {
                // Answers null when the reply has no byte at index 2.
                val value = response.getOrNull(2)?.toUInt()?.toInt()
                result?.success(value)
            }
            else ->
                result?.success(true)
        }
    }

    /**
     * Holds one waiting result per command type. A second request of the same type sent before the
     * reply replaces the first, which then never gets an answer.
     */
    private val resultMap = mutableMapOf<SouSouCmdType, MethodChannel.Result>()

    private var mode = 0

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enable" -> {
                // A null or false argument sends 0, and true sends 1.
                send(result, SouSouCmdType.ENABLE, byteArrayOf((if ((call.arguments as Boolean?) == true) 1 else 0).toByte()))
            }
            "getVersion" -> {
                send(result, SouSouCmdType.GET_VERSION)
            }
            "rouse" -> {
                send(result, SouSouCmdType.ROUSE)
            }
            "sleep" -> {
                send(result, SouSouCmdType.SLEEP)
            }
            "setVolume" -> {
                val data = ByteArray(0) + byteArrayOf(0, 0, 1, (call.arguments as Int).toByte()) + ByteArrays.fromHexString("0000 0000 FF 0000")
                send(result, SouSouCmdType.VOLUME, data)

                // send never stores VOLUME in resultMap, so both volume calls answer true at once,
                // whatever the device replies.
                result.success(true)
            }
            "playAudio" -> {
                val data = ByteArray(0) + ByteArrays.fromHexString("0000 0000") + ByteArrays.fromHexString("0000") + byteArrayOf(1, (call.arguments as Int).toByte()) + ByteArrays.fromHexString("FF 0000")
                send(result, SouSouCmdType.VOLUME, data)

                result.success(true)
            }
            "scanning" -> {
                send(result, SouSouCmdType.SCANNING, byteArrayOf((call.arguments as Int).toByte()))
            }
            "getBattery" -> {
                send(result, SouSouCmdType.GET_BATTERY)
            }
            "startTimer" -> {
                var data = byteArrayOf(1)
                // The payload is a flag byte 1 followed by 360000, which plusUInt appends as four
                // bytes.
                data = data.plusUInt(360000.toUInt(), 4)
                send(result, SouSouCmdType.START_TIMER, data)
            }
            "stopTimer" -> {
                send(result, SouSouCmdType.STOP_TIMER)
            }
            "clear" -> {
                send(result, SouSouCmdType.CLEAR)
            }
            "setMode" -> {
                val newMode = call.arguments as Int
                send(result, SouSouCmdType.SET_MODE, byteArrayOf(newMode.toByte()))
                // mode changes once send returns, not when the device confirms the change.
                mode = newMode
            }
            "disable" -> {
                send(result, SouSouCmdType.DISABLE)
            }
            "reset" -> {
                send(result, SouSouCmdType.RESET)
            }
            else -> super.onMethodCall(call, result)
        }
    }

    // Fixed 20-byte frame: header, command, payload from index 2, checksum in the last byte
    private fun send(result: MethodChannel.Result, cmdType: SouSouCmdType, data: ByteArray? = null) {
        if (cmdType != SouSouCmdType.VOLUME) resultMap[cmdType] = result

        val bleData = ByteArray(20)
        bleData[0] = 0xA8.toByte()
        bleData[1] = cmdType.value.toByte()
        // The payload starts at index 2. More than 17 bytes would reach index 19, which the
        // checksum then overwrites, and more than 18 bytes throws.
        data?.forEachIndexed { i, e ->
            bleData[i + 2] = e }
        // With index 19 still zero, this is the low byte of the sum of the other bytes. Sign
        // extension only adds multiples of 256, so it does not change that byte. SLEEP with no
        // payload gives 0xA8 + 0x01 = 0xA9.
        bleData[19] = bleData.sumOf { e -> e.toUInt() }.toUByte().toByte()
        Log.i("BleVisitor", "${Date()} REQ: ${bleData.toHexString(" ")}")
        super.writeData(bleData)
    }

    /**
     * Passes three fixed UUIDs in the Bluetooth base form, together with the caller's extra
     * settings.
     */
    data class SouSouBleVisitorConfig(override val others: Map<String, Any>) : BleVisitor.BleVisitorConfig(
        "00000001-0000-1000-8000-00805F9B34FB",
        "00000003-0000-1000-8000-00805F9B34FB",
        "00000002-0000-1000-8000-00805F9B34FB",
        others)

    /**
     * value is the byte placed at index 1 of each request and matched against index 1 of each
     * reply.
     */
    enum class SouSouCmdType(val value: Int) {
        SLEEP(0x01),
        ROUSE(0x02),
        CLEAR(0x03),
        RESET(0x04),
        GET_VERSION(0x21),
        GET_BATTERY(0x22),
        SET_MODE(0x31),
        ENABLE(0x33),
        DISABLE(0x35),
        READ_DATA(0x34),
        VOLUME(0x50),
        SCANNING(0x51),
        START_TIMER(0x52),
        STOP_TIMER(0x54)
    }
}
