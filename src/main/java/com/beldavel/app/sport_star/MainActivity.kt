/*
 * Hosts the Flutter UI and, once the main thread first goes idle after creation, runs an app
 * update check; the checker is kept so it can be disposed later.
 */
package com.beldavel.app.sport_star

import android.os.Bundle
import android.os.Looper
import com.beldavel.app.utils.Upgrade
import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
  private var mUpgrade: Upgrade? = null

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    // Runs once when the queue goes idle; returning false removes the handler.
    Looper.myQueue().addIdleHandler {
      val upgrade = Upgrade(this, BuildConfig.URL_UPGRADE, BuildConfig.VERSION_CODE)
      upgrade.check()
      mUpgrade = upgrade
      false
    }
  }

  override fun onDestroy() {
    // Null if the idle handler never ran; otherwise this cancels any download and the checker's
    // coroutines.
    mUpgrade?.dispose()
    mUpgrade = null
    super.onDestroy()
  }
}
