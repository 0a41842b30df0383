/*
 * Standalone builders that match the ByteArray extensions: integers become big-endian arrays cut
 * to the requested length, and hex or ASCII strings become raw bytes.
 */
package com.beldavel.plugin.ble

object ByteArrays {
    /**
     * Int整型字节数组, 可指定最大字节数
     */
    fun fromInt(value: Int, length: Int = 1): ByteArray {
        val fix = ByteArray(length) {
            // Uses the same byte order as plusInt, lowest byte built first and then reversed, so
            // 0x1234 with length 1 yields only 0x34.
            if (it < length - 1) (value.toUInt() shr (it * 8)).toByte() else (value shr (it * 8)).toByte()
        }
        return fix.reversedArray()
    }

    /**
     * UInt整型字节数组, 可指定最大字节数
     */
    fun fromUInt(value: UInt, length: Int = 1): ByteArray {
        val fix = ByteArray(length) {
            (value shr (it * 8)).toByte()
        }
        return fix.reversedArray()
    }

    /**
     * hex字符串转字节数组
     */
    fun fromHexString(string: String): ByteArray {
        // Spaces are removed first, so "0A 1B" and "0A1B" give the same two bytes.
        val hex = string.replace(" ", "")
        val bytes = ByteArray(hex.length / 2)
        for (i in 0 until hex.length step 2) {
            bytes[i / 2] = hex.substring(i, i + 2).toUInt(16).toByte()
        }
        return bytes
    }

    /**
     * ascii字符串转字节数组
     */
    fun fromAsciiString(string: String): ByteArray {
        return string.toCharArray().map { it.code.toByte() }.toByteArray()
    }
}
