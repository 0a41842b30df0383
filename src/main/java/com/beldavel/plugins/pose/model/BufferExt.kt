/*
 * Copies a float buffer's remaining floats, in order, into a new heap byte buffer.
 */
package com.beldavel.plugins.pose.model

import java.nio.ByteBuffer
import java.nio.FloatBuffer

fun FloatBuffer.asByteBuffer(): ByteBuffer {
    // Sized from capacity at 4 bytes per float, so a 10-float buffer gives 40 bytes. The source
    // ends at its limit, and the result's position stays after the last float written.
    val byteBuff = ByteBuffer.allocate(this.capacity() * 4)
    while (this.hasRemaining()) {
        byteBuff.putFloat(this.get())
    }
    return byteBuff
}
