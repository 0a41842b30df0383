package com.beldavel.libs.mykcv.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest

object FileCaches {
    /**
     * The file at info.relPath under the app's cache dir. A file already there is used as it is;
     * a missing one is downloaded from info.url and must match info.md5, or the fetch fails and
     * no file is left.
     */
    suspend fun fetch(info: FileCacheInfo, appCtx: Context): File = withContext(Dispatchers.IO) {
        val file = File(appCtx.cacheDir, info.relPath)
        if (!file.exists()) {
            val tmp = File(file.path + ".part")
            try {
                val md = MessageDigest.getInstance("MD5")
                URL(info.url).openStream().use { input ->
                    IOUtils.openOutputStream(tmp).use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            md.update(buf, 0, n)
                            out.write(buf, 0, n)
                        }
                    }
                }
                val md5 = md.digest().joinToString("") { "%02x".format(it) }
                if (!md5.equals(info.md5, ignoreCase = true)) {
                    throw IOException("md5 mismatch for ${info.url}: $md5, expected ${info.md5}")
                }
                if (!tmp.renameTo(file)) throw IOException("cannot move $tmp to $file")
            } finally {
                tmp.delete()
            }
        }
        file
    }
}
