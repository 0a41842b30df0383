package com.beldavel.libs.myknn.tracker.common

import com.beldavel.libs.mykcv.geometry.Rect2d

class TrackBox(
    val id: Int,
    val det: TsDet,
    val pred: Rect2d,
    val age: Int,
    val since: Int  // how many frames does the tracker expire without detections
) {
    /**
     * Both come from the last associated detection, not from pred.
     */
    val ts get() = det.ts
    val box get() = det.box
}
