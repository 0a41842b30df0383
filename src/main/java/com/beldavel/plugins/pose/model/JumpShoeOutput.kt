/*
 * Holds the chosen heel and toe distances, the timestamp and the shoe info.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.myknn.model.ShoeInfo

class JumpShoeOutput(
    val heelDist: Float,
    val toeDist: Float,
    val ts: Long,
    val shoe: ShoeInfo
)
