/*
 * Immutable width, height and model file string, exposed to Java as plain fields.
 */
package com.beldavel.libs.myknn.rknn

class RknnOption(
    @JvmField val w: Int,
    @JvmField val h: Int,
    @JvmField val modelFile: String
)
