/*
 * Maps a class index to its label, or "unknown" when the index is out of range.
 */
package com.beldavel.libs.myknn.model

class LabelsMapper(val labels: List<String>): (@ParameterName(name = "cls") Int) -> String{
    override fun invoke(cls: Int): String {
        return if (cls in labels.indices) labels[cls] else "unknown"
    }
}
