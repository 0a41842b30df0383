/*
 * Creates a named HandlerThread, which the caller must start before use.
 */
package com.beldavel.plugins.pose.executor

import android.os.HandlerThread

object HandlerThreadFactory {
    fun create(name: String): HandlerThread {
        return HandlerThread(name)
    }
}
