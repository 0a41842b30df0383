/*
 * Compares the installed app's version code with a remote AppMeta and, when the remote code is
 * higher, starts an APK download through the appupdate DownloadManager. The manager is built
 * inside a coroutine on the Default dispatcher and stored in mManager. dispose later reads that
 * field to cancel the download before cancelling the whole scope.
 */
package com.beldavel.plugins.myk_upgrader

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log

import com.azhon.appupdate.manager.DownloadManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class Upgrader(private val activity: Activity) {
    private var mManager: DownloadManager? = null
    /**
     * The scope's own Job lets dispose cancel every coroutine started by upgrade. Once it is
     * cancelled, later launches never run, so an Upgrader is not usable after dispose.
     */
    private val mScope = CoroutineScope(Dispatchers.Default + Job())

    data class AppMeta(
        val code: Int,
        val minCode: Int,
        val md5: String,
        val url: String,
        val size: String,
        val title: String,
        val content: String,
        val version: String
    )

    private fun getVersionCode(): Int {
        val applicationContext = activity.applicationContext;
        val pm = applicationContext.packageManager
        return try {
            // Falls back to 0 when the package is not found, so any positive meta.code then counts
            // as newer.
            pm.getPackageInfo(applicationContext.packageName, 0).versionCode;
        } catch (e: PackageManager.NameNotFoundException) {
            0;
        }
    }

    private fun getIcon(): Int {
        try {
            val applicationContext = activity.applicationContext;
            // Finds the launcher icon id in the app's generated R.mipmap class by reflection. Any
            // failure yields 0.
            val c = Class.forName(applicationContext.packageName + ".R\$mipmap");
            val f = c.getField("ic_launcher");
            return f.getInt(null);
        } catch (e: Exception) {
            return 0;
        }
    }

    fun needToUpgrade(meta: AppMeta): Boolean {
        // Example: installed 5 with meta.code 6 gives true, while equal codes give false.
        return getVersionCode() < meta.code
    }

    fun upgrade(meta: AppMeta) {
        if (getVersionCode() < meta.code) {
            mScope.launch {
                try {
                    mManager = DownloadManager.Builder(activity).run {
                        apkUrl(meta.url)
                        apkName("app_update.apk")
                        apkVersionCode(meta.code)
                        smallIcon(getIcon())
                        // Example: installed 5 with minCode 7 makes the upgrade forced, while
                        // minCode 5 leaves it optional.
                        forcedUpgrade(getVersionCode() < meta.minCode)
                        apkVersionName(meta.version)
                        apkSize(meta.size)
                        apkMD5(meta.md5)
                        apkDescription(meta.content)
                        build()
                    }
                    mManager?.download()
                } catch (e: Exception) {
                    Log.e(TAG, "upgrade error: $e")
                }
            }
        }
    }


    fun dispose() {
        Log.i(TAG, "dispose")
        mManager?.cancel()
        mScope.cancel()
    }

    companion object {
        const val TAG = "Upgrader"
    }
}
