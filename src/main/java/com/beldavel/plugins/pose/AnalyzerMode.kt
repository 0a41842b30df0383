/*
 * Maps each analyzer mode to its lowercase method string and back, falling back to NONE for any
 * unknown string.
 */
package com.beldavel.plugins.pose

enum class AnalyzerMode(private val method: String) {
    NONE("none"),
    POSE("pose"),
    POSE17("pose17"),
    FACE("face"),
    PERSON("person"),
    FHB("fhb"),
    BHF_TRACK("bhf-track"),
    BP_TRACK("bp-track"),
    MULTI_POSE("multi-pose"),
    MEDBALL("medball"),
    VOLLEYBALL("volleyball"),
    SAR("sar"),
    FOOTBALL("football")
    ;

    fun getMethod(): String {
        return method
    }

    companion object {
        /**
         * The match is an exact, case-sensitive linear scan, so "Pose" or "bhf_track" return NONE
         * rather than failing.
         */
        fun ofString(method: String): AnalyzerMode {
            for (m in entries) {
                if (m.getMethod() == method) {
                    return m
                }
            }
            return NONE
        }
    }
}
