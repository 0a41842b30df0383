/*
 * Wraps a face embedding parsed from a native float array laid out as count, normalized flag, then
 * count values; an empty array gives an empty feature.
 */
package com.beldavel.libs.myknn.model

class FaceFeature(
    var embedding: FloatArray,
    var normalized: Boolean,
) {
    fun isEmpty() = embedding.isEmpty()

    companion object {
        fun empty() = FaceFeature(floatArrayOf(), false)

        fun parseFloats(raw: FloatArray): FaceFeature {
            if (raw.isEmpty()) return empty()
            val expectTotal = raw.size
            require(raw.size >= 2) { "invalid FaceFeature float array size: ${raw.size}" }
            val size = raw[0].toInt()
            val normalized = raw[1].toInt() != 0
            // Example: [3, 1, a, b, c] passes with size 3 and normalized true.
            require(expectTotal == 2 + size) {
                "invalid FaceFeature float array total: ${raw.size}, size: $size"
            }
            val embedding = raw.copyOfRange(2, 2 + size)
            return FaceFeature(embedding, normalized)
        }
    }
}
