package com.beldavel.plugins.pose.utils

import java.io.InputStream
import java.security.MessageDigest

object Digests {

    /**
     * The MD5 of everything left in the stream, as lower-case hex; the stream is read to its end,
     * not closed.
     */
    fun md5Hex(stream: InputStream): String {
        val md = MessageDigest.getInstance("MD5")
        val buf = ByteArray(8192)
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return Hex.encodeHexString(md.digest())
    }
}
