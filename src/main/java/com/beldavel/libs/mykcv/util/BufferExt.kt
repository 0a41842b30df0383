/*
 * Copies a float buffer's remaining values into a new byte buffer, four bytes each.
 */
package com.beldavel.libs.mykcv.util

import java.nio.ByteBuffer
import java.nio.FloatBuffer

fun FloatBuffer.asByteBuffer(): ByteBuffer {
    val buffer = ByteBuffer.allocate(capacity() * 4)
    while (hasRemaining()) buffer.putFloat(get())
    return buffer
}
