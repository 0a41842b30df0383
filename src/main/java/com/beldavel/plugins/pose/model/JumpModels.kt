/*
 * Turns jump area, mat and shoe models into nested maps keyed by strings, and decides whether two
 * jump areas match. Each toJson hands off to the nested objects' own toJson and passes null
 * through for absent parts. JumpArea.isCloseTo checks the exact fields first, then the quad, then
 * the marks in pairs.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.util.closeTo
import com.beldavel.libs.myknn.jump.JumpMatInfo
import com.beldavel.libs.myknn.model.ShoeInfo

fun JumpArea.JumpAreaMark.toJson(): Map<String, Any?> = mapOf(
    "scale" to scale,
    "t" to t,
    "b" to b
)

fun JumpArea.toJson(): Map<String, Any?> = mapOf(
    "quad" to quad.toJson(),
    "rtl" to rtl,
    "range" to range,
    "offset" to offset,
    "marks" to marks?.map { it.toJson() }
)

fun JumpMatInfo.toJson(): Map<String, Any?> = mapOf(
    "code" to code,
    "area" to area?.toJson()
)

fun ShoeInfo.toJson(): Map<String, Any?> = mapOf(
    "toe1" to toe1?.toJson(),
    "toe2" to toe2?.toJson(),
    "toeNum" to toeNum,
    "heel1" to heel1?.toJson(),
    "heel2" to heel2?.toJson(),
    "heelNum" to heelNum,
    "bl" to bl,
    "blur" to blur,
    "stdDev" to stdDev
)

fun JumpArea.JumpAreaMark.isCloseTo(that: JumpArea.JumpAreaMark): Boolean {
    // scale must be exactly equal; only t and b go through closeTo with the 1e-3 tolerance.
    return this.scale == that.scale && closeTo(this.t, that.t, 1e-3f)
            && closeTo(this.b, that.b, 1e-3f)
}

fun JumpArea.isCloseTo(that: JumpArea): Boolean {
    if (this.rtl != that.rtl || this.range != that.range || this.offset != that.offset) {
        return false
    }
    if (!this.quad.isCloseTo(that.quad, 1e-3f)) {
        return false
    }

    // Null and empty marks count as the same, so null compared with an empty list returns true.
    if (this.marks == null || this.marks.isEmpty()) {
        return that.marks == null || that.marks.isEmpty()
    }

    // Checking the sizes first keeps that.marks[i] in range for the loop below.
    if (that.marks == null || that.marks.size != this.marks.size) {
        return false
    }

    // compare elements one by one
    for (i in this.marks.indices) {
        // Marks are paired by index, so the same marks in a different order do not match.
        val m1 = this.marks[i]
        val m2 = that.marks[i]
        if (!m1.isCloseTo(m2)) {
            return false
        }
    }

    return true
}
