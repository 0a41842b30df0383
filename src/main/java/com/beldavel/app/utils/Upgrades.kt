/*
 * Checks for an app update by having AllenVersionChecker fetch JSON from a URL, then decides in a
 * listener whether and how to offer it. The listener parses the response into AppMeta and compares
 * its code with the installed versionCode. It returns UIData (title, download URL, text) only when
 * a newer version exists, and null otherwise. When the installed version is below minCode, or
 * minCode is zero or less, it also registers a force-update listener that shows a toast and
 * finishes the activity. The activity is held weakly, so a slow request does not keep it
 * reachable.
 */
package com.beldavel.app.utils

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener
import java.lang.ref.WeakReference

object Upgrades {

    const val TAG = "Upgrades"

    fun checkUpgrade(urlUpgrade: String, activity: Activity, versionCode: Int) {
        val listener = CustomRequestVersionListener(activity, versionCode)
        AllenVersionChecker
            .getInstance()
            .requestVersion()
            .setRequestUrl(urlUpgrade)
            .request(listener)
            .setForceRedownload(true)
            .executeMission(activity)
    }

    class CustomRequestVersionListener(
        activity: Activity,
        private val versionCode: Int,
    ) : RequestVersionListener {

        /**
         * A weak reference lets the activity be collected while the request is pending; the
         * force-update callback skips its work if it is gone.
         */
        private val mCtxRef = WeakReference(activity)

        override fun onRequestVersionSuccess(
            downloadBuilder: DownloadBuilder,
            result: String?
        ): UIData? {
            Log.i(TAG, "request version success: $result")
            // check version and update
            // result: json data
            val appMeta = if (!result.isNullOrEmpty()) {
                JSON.GSON.fromJson(result, AppMeta::class.java)
            } else {
                null
            }

            return if (appMeta != null && appMeta.code > versionCode) {
                // Worked example with code 12 and minCode 10: installed 11 passes this check, so
                // the update stays optional; installed 9 gets the forced path.
                if (appMeta.minCode > 0 && versionCode >= appMeta.minCode) {
                    // ignore
                } else {
                    // In the forced path the activity is finished after the toast, so the user
                    // cannot go back to the old version.
                    downloadBuilder.setForceUpdateListener {
                        val ctx = mCtxRef.get()
                        if (ctx != null) {
                            val context = ctx.applicationContext
                            Toast.makeText(context, "正在升级...", Toast.LENGTH_LONG).show()
                            ctx.finish()
                        }
                    }
                }

                UIData.create().also {
                    it.title = appMeta.title
                    it.downloadUrl = appMeta.url
                    it.content = appMeta.content
                }
            } else null
        }

        override fun onRequestVersionFailure(message: String?) {
            Log.i(TAG, "request version failed: $message")
        }
    }

    data class AppMeta(
        val code: Int,
        val minCode: Int,
        val url: String,
        val title: String,
        val content: String
    )
}
