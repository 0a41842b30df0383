/*
 * A board record at one timestamp; hand is on, off or unknown, and unknown makes both on and off
 * false.
 */
package com.beldavel.libs.myknn.sar

import com.beldavel.libs.mykcv.geometry.Rect2d

class SarBoard(val bid: Int, val rect: Rect2d, val ts: Long, val hand: Int, val handScore: Float) {

    val off: Boolean
        get() = hand == sHandOff

    val on: Boolean
        get() = hand == sHandOn

    companion object {
        const val sHandOff = 0
        const val sHandOn = 1
        const val sHandUnknown = -1
    }
}
