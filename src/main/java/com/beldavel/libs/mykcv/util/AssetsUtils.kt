/*
 * Copies bundled Android assets onto the device filesystem, either one file or a whole directory
 * tree. copyDirectoryFromAssets creates the destination, walks the asset listing recursively and
 * hands each leaf to copyFileFromAssets. initAssetFile copies one asset into the cache directory
 * only when it is missing there, and returns its absolute path.
 */
package com.beldavel.libs.mykcv.util

import android.content.Context
import java.io.File
import java.io.IOException

object AssetsUtils {
    @Throws(IOException::class)
    fun copyFileFromAssets(appCtx: Context, srcPath: String, dstPath: String) {
        appCtx.assets.open(srcPath).use { `in` ->
            IOUtils.openOutputStream(File(dstPath)).use { out ->
                IOUtils.copy(`in`, out)
            }
        }
    }


    @Throws(IOException::class)
    fun copyDirectoryFromAssets(context: Context, srcDir: String, dstDir: String) {
        val dstFile = File(dstDir)
        if (!dstFile.exists()) {
            // mkdirs also returns false if the directory appeared in the meantime, so the error is
            // thrown only when no directory exists.
            if (!dstFile.mkdirs() && !dstFile.isDirectory) {
                throw IOException("Directory '$dstFile' could not be created")
            }
        }
        val am = context.assets
        // A null listing ends the copy quietly, leaving an empty destination directory.
        val files = am.list(srcDir) ?: return
        for (file in files) {
            val srcCur: String = srcDir + File.separator + file
            val dstCur: String = dstDir + File.separator + file
            // An asset path with children is a directory; anything else is copied as a file
            val innerFiles = am.list(srcCur)
            if (innerFiles != null && innerFiles.isNotEmpty()) {
                copyDirectoryFromAssets(context, srcCur, dstCur)
            } else {
                copyFileFromAssets(context, srcCur, dstCur)
            }
        }
    }

    @Throws(IOException::class)
    fun initAssetFile(filename: String, appCtx: Context): String {
        val innerPath = appCtx.cacheDir.absolutePath + "/" + filename
        // An existing cached copy is reused as it is, even if the asset has since changed.
        if (!File(innerPath).exists()) {
            copyFileFromAssets(appCtx, filename, innerPath)
        }
        return innerPath
    }
}
