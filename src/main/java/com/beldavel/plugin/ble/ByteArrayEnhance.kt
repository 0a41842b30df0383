/*
 * Extension helpers that read and write byte arrays as integers, hex text and ASCII text. Integers
 * are written and read big-endian, and callers use range(..., reversed = true) to read
 * little-endian fields. The plus* builders and checkSum return new arrays instead of changing the
 * receiver, so calls can be chained.
 */
package com.beldavel.plugin.ble

private fun ByteArray.assertLength(min: Int, max: Int) {
    require(this.size in min .. max){"The array size is out of range."}
}

private fun ByteArray.assertOffset(offset: Int, length: Int = 1) {
    // The span must end inside the array: for a 4-byte array and length 2, offset may be at most
    // 2.
    require(offset <= this.size - length){"The \"offset\" is out of range. It must be >= 0 and <= ${this.size - length}."}
}

private fun hexStringToByteArray(string: String): ByteArray {
    val bytes = ByteArray(string.length / 2)
    for (i in 0 until string.length step 2) {
        // Each two-character pair is parsed in base 16, so the string must hold only hex digits
        // with no separators.
        bytes[i / 2] = string.substring(i, i + 2).toUInt(16).toByte()
    }
    return bytes
}

/**
 * 转hex格式字符串(大写)
 */
fun Byte.toHexString(): String {
    // Going through UByte keeps negative bytes positive: -1 becomes 255 and prints "FF", while 10
    // prints "A" and is padded to "0A".
    return toUByte().toString(16).uppercase().padStart(2, '0')
}

/**
 * 转hex格式字符串(大写), 可指定分隔符
 */
fun ByteArray.toHexString(separator: String = ""): String {
    return joinToString(separator){ it.toHexString() }
}

/**
 * 转ascii字节字符串
 */
fun ByteArray.toAsciiString(separator: String = ""): String {
    return joinToString(separator){ it.toChar().toString() }
}

/**
 * 取得数组从位置"offset"至"+length"的内容, 支持反转
 */
fun ByteArray.range(offset: Int, length: Int = 1, reversed: Boolean = false): ByteArray {
    assertOffset(offset, length)
    return copyOfRange(offset, offset + length).let { if (reversed) it.reversedArray() else it }
}

/**
 * 取得数组内容为Int整形
 */
fun ByteArray.toInt(): Int {
    assertLength(1, 4)
    // The first byte is sign-extended, so [0xFF, 0x01] gives -256 + 1 = -255, whereas toUInt gives
    // 65281 for the same bytes.
    var result = this[0].toInt()

    for (i in 1..<this.size) {
        result = (result shl 8) + (this[i].toInt() and 0xFF)
    }
    return result
}

/**
 * 取得数组内容为UInt整形
 */
fun ByteArray.toUInt(): UInt {
    assertLength(1, 4)
    var result = (this[0].toInt() and 0xFF).toUInt()

    for (i in 1..<this.size) {
        result = (result shl 8) + (this[i].toInt() and 0xFF).toUInt()
    }
    return result
}

/**
 * 数组内容为校验和后输出合并输出表达式, 可指定校验表达式, 1为字节表达式
 */
fun ByteArray.checkSum(sumFn: ((ByteArray) -> Int)? = null, length: Int = 1): ByteArray {
    // The default sum adds the bytes as unsigned values, and only the low length bytes of the sum
    // are kept: [0x01, 0xFF] sums to 256 and appends 0x00.
    return plusInt(sumFn?.invoke(this) ?: sumOf { it.toInt() and 0xFF }, length)
}

/**
 * 合并Int表达式到数组后, 可指定最大字节数
 */
fun ByteArray.plusInt(value: Int, length: Int = 1): ByteArray {
    val fix = ByteArray(length) {
        // Bytes are built lowest first and then reversed, which gives big-endian output: 0x1234
        // with length 2 appends 0x12 and then 0x34.
        if (it < length - 1) (value.toUInt() shr (it * 8)).toByte() else (value shr (it * 8)).toByte()
    }
    return this + (fix.reversedArray())
}

/**
 * 合并UInt表达式到数组后, 可指定最大字节数
 */
fun ByteArray.plusUInt(value: UInt, length: Int = 1): ByteArray {
    val fix = ByteArray(length) {
        (value shr (it * 8)).toByte()
    }
    return this + (fix.reversedArray())
}

/**
 * 合并hex字符串
 */
fun ByteArray.plusHexString(string: String): ByteArray {
    return this + hexStringToByteArray(string)
}

/**
 * 合并ascii字符串
 */
fun ByteArray.plusAsciiString(string: String): ByteArray {
    // Each char keeps only the low 8 bits of its code.
    return this + string.toCharArray().map { it.code.toByte() }
}
