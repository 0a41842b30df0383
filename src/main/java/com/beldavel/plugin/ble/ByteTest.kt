/*
 * Sample driver that turns a spaced hex dump into bytes and prints one decoded line for each
 * 4-byte record.
 */
package com.beldavel.plugin.ble

fun main() {
    val data0 = ByteArrays.fromHexString("FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 00 A8 01 03 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 FF A7 00 00 00 98 2C 00 00 A8 B6 02 00 A8 F6 02 62 6E 16")
    parseData(data0)
}

fun parseData(data: ByteArray) {
    // Bytes left over past the last multiple of four are ignored.
    for (i in 0 until data.size / 4) {
        val info = data.range(i * 4, 4)
        // Each 16-bit half is stored low byte first, so it is reversed before the big-endian
        // toUInt read.
        val info1 = info.range(0, 2, true)
        val intValue1 = info1.toUInt().toInt()
        val info2 = info.range(2, 2, true)
        val intValue2 = info2.toUInt().toInt()
        // The first half holds count in bits 0-10, online in bit 11 and battery in bits 12-15
        // times 10, so 0x3805 gives count 5, online true and battery 30. The second half is
        // divided by 10, so 100 prints 10.0.
        println("Ord=${i + 1}, online=${(intValue1 shr 11 and 1) == 1}, times=${(intValue2 shr 0 and 0xFFFF) / 10.0f}, count=${intValue1 shr 0 and 0x7FF}, battery=${(intValue1 shr 12 and 0x0F) * 10}")
    }
}
