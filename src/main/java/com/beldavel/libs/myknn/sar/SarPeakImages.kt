/*
 * Mutable holder for the image strings attached to a peak.
 */
package com.beldavel.libs.myknn.sar

class SarPeakImages(
    var peakImg: String? = null,
    var srcImg: String? = null,
    var bgImg: String? = null,
    var diffImg: String? = null,
) {}
