/*
 * Drives a running-timer device over BLE for a Flutter method channel. onMethodCall turns Dart
 * calls into fixed 20-byte frames through send or sendRun, and these park the channel result in
 * resultMap or runResultMap, keyed by command, before handing the frame to writeData. onAccept
 * later matches each reply by its command byte, and for RUN replies also by its subcommand byte.
 * It removes the parked result and completes it with the parsed values. DATA records are the
 * exception: they are pushed to Dart through invokeMethod instead.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.charset.Charset
import java.util.Date

class SouSouRunBleVisitor(
    bleId: String,
    config: SouSouRunBleVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : BleVisitor(bleId, config, activity, messenger) {
    data class SouSouRunBleVisitorConfig(
        override val others: Map<String, Any>
    ) : BleVisitorConfig(
        "00000001-0000-1000-8000-00805F9B34FB",
        "00000003-0000-1000-8000-00805F9B34FB",
        "00000002-0000-1000-8000-00805F9B34FB",
        others
    )

    /**
     * Command codes carried in byte 1 of frames; onAccept matches byte 1 of a reply against these
     * values.
     */
    enum class SouSouCmdType(val value: Int) {
        SLEEP(1),
        ROUSE(2),
        CLEAR(3),
        RESET(4),
        GET_VERSION(0x21),
        GET_BATTERY(0x22),
        RUN(0x38)
    }

    /**
     * Subcommand codes of RUN frames, carried in byte 2 of both requests and replies.
     */
    enum class SouSouRunCmdType(val value: Int) {
        STATE(4),
        START(5),
        RESET_TIMER(6),
        DISABLE(7),
        TIMER(8),
        ENABLE(9),
        UPGRADE(10),
        VOLUME(11),
        DATA(21),
    }

    /**
     * Holds one pending result per command, so a second call for the same command replaces the
     * stored result; onAccept removes the entry when a reply with that code arrives.
     */
    private val resultMap = mutableMapOf<SouSouCmdType, MethodChannel.Result>()
    private val runResultMap = mutableMapOf<SouSouRunCmdType, MethodChannel.Result>()

    override fun onAccept(data: ByteArray) {
        Log.i("BleVisitor", "${Date()} RSP: ${data.toHexString(" ")}")
        if (data.size < 2) {
            return
        }
        // frames with the 0xA8 header are ignored by this visitor
        if (data[0].toInt() and 0xFF == 0xA8) {
            return
        }
        val code = data[1].toInt() and 0xFF
        // Unknown command codes are dropped and leave every parked result untouched.
        val cmd = SouSouCmdType.values().firstOrNull { it.value == code } ?: return
        val result = resultMap.remove(cmd)
        when (cmd) {
            SouSouCmdType.GET_VERSION -> {
                if (data.size < 17) {
                    return
                }
                // Bytes 2 through 16 (15 bytes) form the version text, decoded with the platform
                // default charset.
                val version = data.slice(2..16).toByteArray().toString(Charset.defaultCharset())
                result?.success(version)
            }

            SouSouCmdType.GET_BATTERY -> {
                if (data.size < 3) {
                    return
                }
                val battery = data[2].toInt() and 0xFF
                result?.success(battery)
            }

            SouSouCmdType.RUN -> {
                if (data.size < 3) {
                    return
                }
                val runCode = data[2].toInt() and 0xFF
                val runCmd = SouSouRunCmdType.values().firstOrNull { it.value == runCode } ?: return
                val runResult = runResultMap.remove(runCmd)
                when (runCmd) {
                    SouSouRunCmdType.START -> {
                        if (data.size < 10) {
                            return
                        }
                        // The elapsed time sits in bytes 8 and 9; toSouSouRunTime applies the
                        // scaling.
                        val time = data.slice(8..9).toByteArray().toSouSouRunTime()
                        runResult?.success(time)
                    }

                    SouSouRunCmdType.TIMER -> {
                        if (data.size < 12) {
                            return
                        }
                        // Replies with a map: time comes from bytes 8 and 9, and startTime from
                        // bytes 10 and 11.
                        runResult?.success(
                            mapOf(
                                "time" to data.slice(8..9).toByteArray().toSouSouRunTime(),
                                "startTime" to data.slice(10..11).toByteArray()
                                    .toSouSouRunTime()
                            )
                        )
                    }

                    SouSouRunCmdType.STATE -> {
                        // Entries are 3 bytes long and start at offset 5, so a 20-byte frame gives
                        // (20-5)/3 = 5 entries at offsets 5, 8, 11, 14 and 17; frames shorter than
                        // 8 bytes give an empty list.
                        val size = (data.size - 5) / 3
                        val states = mutableListOf<Map<String, Int>>()

                        repeat(size) {
                            val base = it * 3 + 5
                            val ord = data[base + 0].toInt() and 0xFF
                            val battery = data[base + 1].toInt() and 0xFF
                            // rssi is kept signed, unlike ord and battery, which are masked to
                            // 0..255.
                            val rssi = data[base + 2].toInt()
                            states.add(
                                mapOf(
                                    "ord" to ord,
                                    "battery" to battery,
                                    "rssi" to rssi,
                                )
                            )
                        }
                        runResult?.success(states)
                    }

                    SouSouRunCmdType.DATA -> {
                        // Records are 6 bytes long and start at offset 5, so a 20-byte frame
                        // yields (20-5)/6 = 2 records at offsets 5 and 11 and leaves the last 3
                        // bytes unused; the byte at base+2 is not read, and the time uses the
                        // three bytes base+3 to base+5.
                        val size = (data.size - 5) / 6
                        val records = mutableListOf<Map<String, Int>>()
                        repeat(size) {
                            val base = it * 6 + 5
                            val ord = data[base + 0].toInt() and 0xFF
                            val turn = data[base + 1].toInt() and 0xFF
                            val time = data.slice((base + 3)..(base + 5)).toByteArray()
                                .toSouSouRunTime()
                            records.add(
                                mapOf(
                                    "ord" to ord,
                                    "turn" to turn,
                                    "time" to time,
                                )
                            )
                        }
                        // DATA records go to Dart as an accept call instead of completing a parked
                        // result.
                        invokeMethod("accept", records)
                    }

                    else -> {
                        // The remaining subcommands (RESET_TIMER, DISABLE, ENABLE, UPGRADE,
                        // VOLUME) are acknowledged with true as soon as any reply with their code
                        // arrives.
                        runResult?.success(true)
                    }
                }
            }

            else -> result?.success(true)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getVersion" -> send(result, SouSouCmdType.GET_VERSION)
            "getBattery" -> send(result, SouSouCmdType.GET_BATTERY)
            "getState" -> sendRun(result, SouSouRunCmdType.STATE)
            "start" -> sendRun(result, SouSouRunCmdType.START)
            "timer" -> sendRun(result, SouSouRunCmdType.TIMER)
            "resetTimer" -> sendRun(result, SouSouRunCmdType.RESET_TIMER, byteArrayOf(0, 1))
            "disable" -> sendRun(result, SouSouRunCmdType.DISABLE)
            "enable" -> sendRun(result, SouSouRunCmdType.ENABLE)
            "upgrade" -> sendRun(result, SouSouRunCmdType.UPGRADE)
            "setVolume" -> {
                // The Dart argument must be an Int, and only its low 8 bits are sent, as the
                // payload byte after the subcommand.
                val volume = call.arguments as Int
                sendRun(result, SouSouRunCmdType.VOLUME, byteArrayOf(volume.toByte()))
            }

            "sleep" -> send(result, SouSouCmdType.SLEEP)
            "rouse" -> send(result, SouSouCmdType.ROUSE)
            "clear" -> send(result, SouSouCmdType.CLEAR)
            "reset" -> send(result, SouSouCmdType.RESET)


            else -> super.onMethodCall(call, result)
        }
    }

    /**
     * Builds a 20-byte request with header 0xA8: byte 1 is the command, and any payload fills from
     * byte 2, where it must fit in 17 bytes to stop short of byte 19. Byte 19 is still zero when
     * summed, so the checksum is the low 8 bits of bytes 0 to 18; for example, 0xA8 plus command
     * 0x22 gives 0xCA.
     */
    private fun send(result: MethodChannel.Result, cmd: SouSouCmdType, data: ByteArray? = null) {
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

    /**
     * Uses the same layout as send, but with header 0x82, RUN in byte 1, the subcommand in byte 2
     * and any payload from byte 3 (at most 16 bytes). For example, resetTimer sends 82 38 06 00
     * 01, then zeros, then the checksum 0xC1.
     */
    private fun sendRun(
        result: MethodChannel.Result,
        cmd: SouSouRunCmdType,
        data: ByteArray? = null
    ) {
        runResultMap[cmd] = result
        val source = ByteArray(20)
        source[0] = 0x82.toByte()
        source[1] = SouSouCmdType.RUN.value.toByte()
        source[2] = cmd.value.toByte()

        data?.also {
            var i = 3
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

/**
 * Needs at least two bytes: the value toUInt reads from the first two bytes is multiplied by 50,
 * and the unsigned third byte, when present, adds ten times its value; if toUInt yields 3 and the
 * third byte is 4, the result is 3*50 + 4*10 = 190.
 */
private fun ByteArray.toSouSouRunTime(): Int =
    slice(0..1).toByteArray().toUInt().toInt() * 50 +
            (if (size > 2) this[2].toInt() and 0xFF else 0) * 10
