package com.beldavel.plugins.pose.utils

object Hex {

    private val DIGITS_LOWER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

    private val DIGITS_UPPER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

    /**
     * Use [DIGITS_LOWER] unless
     * `toLowerCase` is set to `false`.
     */
    fun encodeHexString(data: ByteArray, toLowerCase: Boolean = true): String {
        return String(encodeHex(data, toLowerCase))
    }

    /**
     * Use [DIGITS_LOWER] unless
     * `toLowerCase` is set to `false`.
     */
    fun encodeHex(data: ByteArray, toLowerCase: Boolean = true): CharArray {
        return encodeHex(data, if (toLowerCase) DIGITS_LOWER else DIGITS_UPPER)
    }

    /**
     * Maps each byte to two characters taken from `toDigits`.
     */
    fun encodeHex(data: ByteArray, toDigits: CharArray): CharArray {
        // toDigits must hold at least 16 characters, or indexing fails.
        val l = data.size
        // Output is exactly twice the input length; an empty array gives an empty result.
        val out = CharArray(l shl 1)
        run {
            // two characters from the hex value.
            var i = 0
            var j = 0
            while (i < l) {
                // High nibble comes first; masking the int drops sign extension, so byte -1 gives
                // "ff".
                out[j++] = toDigits[(0xF0 and data[i].toInt()) ushr 4]
                out[j++] = toDigits[0x0F and data[i].toInt()]
                i++
            }
        }
        return out
    }

}
