/*
 * Holds an assignment result; of derives the unmatched detection and track indices by removing the
 * matched keys and values.
 */
package com.beldavel.libs.myknn.tracker.common

data class MatchIndices(
    val matches: Map<Int, Int>,
    val unmatchDets: List<Int>,
    val unmatchTrks: List<Int>
) {
    companion object {
        fun of(detIndices: List<Int>, trkIndices: List<Int>, matches: Map<Int, Int>): MatchIndices {
            val unmatchDets = detIndices.toMutableList().apply {
                removeAll(matches.keys)
            }
            val unmatchTrks = trkIndices.toMutableList().apply {
                // Converted to a set for fast contains checks.
                removeAll(matches.values.toSet())
            }
            return MatchIndices(matches, unmatchDets, unmatchTrks)
        }
    }
}
