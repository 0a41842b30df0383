/*
 * Creates files and folders under the app cache, making missing directories on demand. Generated
 * names use a prefix plus a millisecond timestamp, and SPT folders are grouped by type and day.
 */
package com.beldavel.plugins.pose.utils

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CacheFiles {

    const val DIR_CAP = "_CAP"
    const val DIR_REC = "_REC"
    const val DIR_SPT = "_SPT"

    private fun getDir(appCtx: Context, dirName: String): File {
        return File(appCtx.cacheDir, dirName).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    @Throws(IOException::class)
    fun createTmpFile(appCtx: Context, dirName: String, prefix: String, suffix: String, path: String?): File {
        return if (path.isNullOrEmpty()) {
            val dir = getDir(appCtx, dirName)
            val name = "$prefix-${SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.getDefault()).format(Date())}"
            var f = File(dir, "$name$suffix")
            // If another file already has this name within the same millisecond, createTempFile
            // adds a unique part after the name and dash.
            if (f.exists()) {
                f = File.createTempFile("$name-", suffix, dir)
            }
            f
        } else {
            File(path).apply {
                // A given path is used as is; only its parent directories are created, and a path
                // with no parent throws.
                parentFile?.mkdirs() ?: throw RuntimeException("file $path has no parent directory")
            }
        }
    }

    fun resolveSptDir(appCtx: Context, type: String, ts: Long): File {
        return getDir(appCtx, "$DIR_SPT/$type/${SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(ts))}")
    }

}
