/*
 * Spans a peak from enter to leave; leave starts as measure.cur and can be reassigned, which
 * changes duration.
 */
package com.beldavel.libs.myknn.sar

class SarMeasurePeak(
        val measure: SarMeasure,
        val enter: SarDistance,
        val reach: SarDistance
) {
    var leave: SarDistance = measure.cur

    val duration: Long
        get() = leave.ts - enter.ts

    val dist: Float
        get() = measure.dist
}
