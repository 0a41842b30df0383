/*
 * Creates Handlers that post work onto the given Looper's thread.
 */
package com.beldavel.plugins.pose.executor

import android.os.Handler
import android.os.Looper

/** Create handler shims.  */
object HandlerFactory {
    fun create(looper: Looper): Handler {
        return Handler(looper)
    }
}
