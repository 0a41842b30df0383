/*
 * Reads Android system properties by running getprop, and caches the MIUI version name so repeated
 * lookups skip the process call.
 */
package com.beldavel.plugins.pose.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

object SystemProperties {
    const val KEY_MIUI_VERSION = "ro.miui.ui.version.name"

    private val miuiVersionSupplier = object : CacheSupplier<String>(){
        override fun load(): String {
            return readSystemProperty(KEY_MIUI_VERSION)
        }
    }

    /**
     * Calling this early moves the one getprop run away from later callers.
     */
    fun loadCache() {
        miuiVersionSupplier.get()
    }

    fun getMiuiVersion() = miuiVersionSupplier.get()

    fun isMiui() = getMiuiVersion().isNotEmpty()

    fun readSystemProperty(name:String):String {
        var propertyLine = ""
        try {
            val p = Runtime.getRuntime().exec("getprop $name")
            propertyLine =
                BufferedReader(InputStreamReader(p.inputStream), 128).use {
                    // Only the first output line is kept, trimmed and lowercased; no output yields
                    // an empty string.
                    it.readLine()?.trim()?.lowercase()?:""
                }
        } catch (ex: Exception) {
            // fall back to an empty value when the property can't be read
        }
        return propertyLine
    }
}
