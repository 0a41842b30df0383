package com.beldavel.libs.mykcv.util

import android.os.SystemProperties

object PropUtils {
    /**
     * Android system property key; an unset key reads "".
     */
    @JvmStatic
    fun getprop(key: String): String = SystemProperties.get(key) ?: ""
}
