/*
 * Pairs a detection with its frame's timestamp and size; the secondary constructor copies these
 * from frame metadata.
 */
package com.beldavel.libs.myknn.tracker.common

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.Detection

class TsDet(
    val det: Detection,
    val ts: Long,
    val width: Float,
    val height: Float
) {
    constructor(det: Detection, meta: CvFrameMeta) : this(det, meta.ts, meta.width.toFloat(), meta.height.toFloat())

    val box: Rect2d get() = det.box
    val score: Float get() = det.score
}
