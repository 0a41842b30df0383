/*
 * Reduces a shoe reading to one heel distance and one toe distance measured against the jump area.
 * When a second point exists, the heel takes the smaller measure and the toe the larger. Empty
 * info, or a missing heel1 or toe1, gives zeros.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.myknn.model.ShoeInfo

class JumpShoe constructor(
    val ts: Long,
    val info: ShoeInfo,
    val area: JumpArea
) {

    val heelDist: Float
    val toeDist: Float
    val heel2Active: Boolean
    val toe2Active: Boolean

    init {
        val heel1 = info.heel1
        val toe1 = info.toe1
        if (info.isEmpty() || heel1 == null || toe1 == null) {
            heelDist = 0.0f
            toeDist = 0.0f
            heel2Active = false
            toe2Active = false
        } else {
            val main = area.measure(heel1)
            val heel2 = info.heel2
            if (heel2 != null) {
                val sub = area.measure(heel2)
                // A tie keeps the main point; for example heel1 0.4 and heel2 0.3 give heelDist
                // 0.3 with heel2Active true.
                if (sub < main) {
                    heel2Active = true
                    heelDist = sub
                } else {
                    heel2Active = false
                    heelDist = main
                }
            } else {
                heelDist = main
                heel2Active = false
            }

            val dist1 = area.measure(toe1)
            val toe2 = info.toe2
            if (toe2 != null) {
                val dist2 = area.measure(toe2)
                // For example toe1 0.8 and toe2 0.9 give toeDist 0.9 with toe2Active true.
                if (dist2 > dist1) {
                    toe2Active = true
                    toeDist = dist2
                } else {
                    toe2Active = false
                    toeDist = dist1
                }
            } else {
                toeDist = dist1
                toe2Active = false
            }
        }
    }

    /**
     * The output drops the area and both active flags.
     */
    fun toOutput(): JumpShoeOutput = JumpShoeOutput(
        heelDist,
        toeDist,
        ts,
        info
    )

}
