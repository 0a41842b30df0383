package com.beldavel.libs.mykcv.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object IOUtils {
    /**
     * Closes c, ignoring null and any exception thrown by close.
     */
    @JvmStatic
    fun closeQuietly(c: AutoCloseable?) {
        try {
            c?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Creates the parent directories of file when missing.
     */
    @JvmStatic
    fun ensureParentDir(file: File) {
        val dir = file.absoluteFile.parentFile ?: return
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw IOException("Directory '$dir' could not be created")
        }
    }

    /**
     * Opens file for writing (replacing it), creating its parent directories first.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun openOutputStream(file: File): OutputStream {
        ensureParentDir(file)
        return FileOutputStream(file)
    }

    /**
     * Copies all of input to output; returns the number of bytes copied.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)
}
