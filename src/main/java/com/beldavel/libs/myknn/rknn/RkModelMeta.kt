/*
 * Holds one model's input size, file entry and loosely typed config map. Typed getters read the
 * config and return the caller's default when a key is missing.
 */
package com.beldavel.libs.myknn.rknn

import com.beldavel.libs.mykcv.util.FileCacheInfo

class RkModelMeta(
    @JvmField val w: Int,
    @JvmField val h: Int,
    val model: FileCacheInfo,
    val config: Map<String, Any> = emptyMap()
) {
    /**
     * A stored value of another type throws ClassCastException instead of falling back to dft.
     */
    fun getInt(key: String, dft: Int): Int {
        return (config[key] as Int?) ?: dft
    }

    fun getFloat(key: String, dft: Float): Float {
        return (config[key] as Float?) ?: dft
    }
    fun getAnchors(dft: FloatArray): FloatArray {
        val v = config["anchors"] as FloatArray?
        return if (v == null || v.isEmpty()) dft else v
    }
    fun getLabels(dft: List<String>): List<String> {
        @Suppress("UNCHECKED_CAST")
        val v = config["labels"] as List<String>?
        return if (v.isNullOrEmpty()) dft else v
    }
}
