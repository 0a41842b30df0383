package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Rect2d

class DetBoxInput(
    val tid: Int,
    val crop: Rect2d
) {
    companion object {
        // Input is a flat list of groups of five: tid, then the four crop coordinates
        fun parse(aBoxes: List<Int>): List<DetBoxInput> {
            // A size not divisible by five throws before any entry is built, while an empty list
            // yields an empty result.
            if (aBoxes.size % 5 != 0) {
                throw IllegalArgumentException("invalid OcrBoxInput arguments")
            }
            val ar = arrayListOf<DetBoxInput>()

            // Ten ints yield two inputs, with tids at indexes 0 and 5.
            for (i in 0 until aBoxes.size step 5) {
                ar += DetBoxInput(
                    tid = aBoxes[i],
                    crop = Rect2d(aBoxes[i + 1], aBoxes[i + 2], aBoxes[i + 3], aBoxes[i + 4])
                )
            }
            return ar
        }
    }
}
