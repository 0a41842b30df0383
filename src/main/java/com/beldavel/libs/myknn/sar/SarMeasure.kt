/*
 * Holds a count and distance with the cur and st readings; ts is cur's.
 */
package com.beldavel.libs.myknn.sar

class SarMeasure(val count: Int, val dist: Float, val cur: SarDistance, val st: SarDistance) {
    val ts: Long
        get() = cur.ts
}
