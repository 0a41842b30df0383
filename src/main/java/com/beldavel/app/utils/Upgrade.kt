/*
 * Checks a remote endpoint for a newer app build and, if one exists, hands its details to a
 * download manager. check launches a coroutine on a private background scope. fetchMeta moves the
 * blocking HTTP GET onto the IO dispatcher. doFetchMeta parses the JSON body into AppMeta and
 * follows 301/302 redirects by calling itself. dispose cancels both the download manager and the
 * scope, so the owner calls it when it goes away.
 */
package com.beldavel.app.utils

import android.app.Activity
import android.util.Log
import com.azhon.appupdate.manager.DownloadManager
import com.beldavel.app.sport_star.R
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Upgrade(
  private val activity: Activity,
  private val urlUpgrade: String,
  private val versionCode: Int
) {
  data class AppMeta(
    val code: Int,
    val minCode: Int,
    val url: String,
    val version: String,
    val size: String,
    val md5: String,
    val title: String,
    val content: String,
  )

  companion object {
    const val apkName = "appupdate.apk"
    const val TAG = "Upgrade"
  }

  private val mScope = CoroutineScope(Job() + Dispatchers.Default)
  private var mManager: DownloadManager? = null

  fun check() {
    mScope.launch {
      try {
        val meta = fetchMeta(urlUpgrade)
        // Update only when the server's code is higher, e.g. installed 5 and meta.code 6; equal
        // codes do nothing.
        if (versionCode < meta.code) {
          mManager = DownloadManager.Builder(activity).apkUrl(meta.url)
            .apkName(apkName)
            .smallIcon(R.mipmap.ic_launcher)
            .apkVersionCode(meta.code)
            .forcedUpgrade(versionCode < meta.minCode)
            .apkVersionName(meta.version)
            .apkSize(meta.size)
            .apkMD5(meta.md5)
            .apkDescription(meta.content)
            .build()
          mManager?.download()
        }
      } catch (e: Exception) {
        Log.e(TAG, "fetch upgrade meta error: $e")
      }
    }
  }

  private suspend fun fetchMeta(urlUpgrade: String): AppMeta {
    return withContext(Dispatchers.IO) {
      doFetchMeta(urlUpgrade)
    }
  }

  private fun doFetchMeta(urlUpgrade: String): AppMeta {
    Log.i(TAG, "start fetch meta")
    val url = URL(urlUpgrade)
    val conn = url.openConnection() as HttpURLConnection
    try {
      conn.requestMethod = "GET"
      conn.readTimeout = 30000
      conn.connectTimeout = 30000
      when (conn.responseCode) {
        HttpURLConnection.HTTP_OK -> {
          return conn.inputStream.use {
            InputStreamReader(it, Charsets.UTF_8).use { input ->
              JSON.parse<AppMeta>(input)
            }
          }
        }

        HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP -> {
          conn.disconnect()
          val location = conn.getHeaderField("Location")
          Log.d(TAG, "redirect url to: $location")
          // A relative Location resolves against the current URL; a redirect from https to another
          // protocol is refused below.
          val target = URL(url, location)
          if (url.protocol.equals("https", ignoreCase = true) &&
            !target.protocol.equals("https", ignoreCase = true)
          ) {
            throw IOException("Error: redirect from https to ${target.protocol} refused")
          }
          return doFetchMeta(target.toString())
        }
      }
      // Any status other than 200, 301 or 302 ends here as an exception, which check catches and
      // logs.
      throw SocketTimeoutException("Error: Http response code = ${conn.responseCode}")
    } finally {
      conn.disconnect()
    }
  }

  fun dispose() {
    Log.i(TAG, "dispose")
    mManager?.cancel()
    mScope.cancel()
  }
}
