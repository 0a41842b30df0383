/*
 * Parses a flat native float array of (class, score) pairs into results labeled through a list or
 * a function, ordered best score first.
 */
package com.beldavel.libs.myknn.model

class ClassifyResult(var cls: Int, var score: Float, val label: String) {
    companion object {

        val sLabelsBinary = listOf("F", "T")

        fun parseFloats(raw: FloatArray, labels: List<String>): List<ClassifyResult> {
            return parseFloats(raw, LabelsMapper(labels))
        }

        fun parseFloats(
            raw: FloatArray,
            labelFn: (Int) -> String,
        ): List<ClassifyResult> {
            // An odd length would leave a class without a score. Example: [2, 0.1, 0, 0.9] gives
            // class 0 first, then class 2.
            require(raw.size % 2 == 0) { "invalid ClassifyResult float array size: ${raw.size}" }
            val ps = mutableListOf<ClassifyResult>()
            var i = 0
            while (i < raw.size) {
                val cls = raw[i++].toInt()
                val score = raw[i++]
                val label = labelFn(cls)
                ps.add(ClassifyResult(cls, score, label))
            }
            if (ps.size > 1) {
                ps.sortByDescending { it.score }
            }
            return ps
        }
    }
}
