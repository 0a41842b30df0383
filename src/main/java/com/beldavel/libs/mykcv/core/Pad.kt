package com.beldavel.libs.mykcv.core

/**
 * Padding in pixels on each side of an image.
 */
class Pad(
    var left: Int,
    var top: Int,
    var right: Int,
    var bottom: Int
)
