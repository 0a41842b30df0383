package com.beldavel.libs.myknn.sar

import android.content.Context

fun interface SarImgPathProvider {
    /**
     * Every argument may be null, and no path may come back.
     */
    fun accept(context: Context?, ts: Long, bid: Int, type: String?): String?
}
