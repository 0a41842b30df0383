/*
 * Holds one peak's timestamps, reach distance, image strings and an optional sample.
 */
package com.beldavel.libs.myknn.sar

class SarPeak(
    val bid: Int,
    val bgTs: Long,
    val motTs: Long,
    val enterTs: Long,
    val reachTs: Long,
    val leaveTs: Long,
    val reachDist: Float,
    val images: SarPeakImages,
    val cur: SarDistance?,
) {
}
