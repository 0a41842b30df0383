/*
 * Looks up system properties by key on every access to report the board platform and the display
 * rotation.
 */
package com.beldavel.plugins.pose.utils

import com.beldavel.libs.mykcv.util.PropUtils

object SystemInfo {

    const val K_PLATFORM = "ro.board.platform"
    const val K_DISPLAYROT = "persist.sys.displayrot"

    const val S_PLATFORM_RK3588 = "rk3588"

    val platform get() = PropUtils.getprop(K_PLATFORM).lowercase()
    val displayrot get() = PropUtils.getprop(K_DISPLAYROT)

    fun isRk3588() = S_PLATFORM_RK3588 == platform
    /**
     * Only a rotation of exactly "270" counts as portrait; "90" or an empty value gives false.
     */
    val isPortrait get() = "270" == displayrot
}
