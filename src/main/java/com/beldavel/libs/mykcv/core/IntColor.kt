/*
 * Plain RGB color with integer channels; the one-argument constructor repeats one value across all
 * three channels, giving a gray.
 */
package com.beldavel.libs.mykcv.core

class IntColor(
    val r: Int,
    val g: Int,
    val b: Int
) {
    constructor(all: Int) : this(all, all, all)

    companion object {
        val RED = IntColor(255, 0, 0)
        val GREEN = IntColor(0, 255, 0)
        val BLUE = IntColor(0, 0, 255)
        val BLACK = IntColor(0, 0, 0)
        val WHITE = IntColor(255, 255, 255)
        val YELLOW = IntColor(255, 255, 0)
    }
}
