/*
 * One fingertip distance reading at a timestamp; off flags fingertips outside the mapped range.
 */
package com.beldavel.libs.myknn.sar

class SarDistance(val ts: Long, val fingertip: Int, val dist: Float, val off: Boolean)
