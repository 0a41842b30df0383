package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.core.CropResizePad

class Landmark(
    val x: Float, val y: Float, val z: Float,
    val visibility: Float,
    val presence: Float,
) {
    /**
     * Moves x and y only; z, visibility and presence are kept.
     */
    fun translate(dx: Float, dy: Float) = Landmark(x + dx, y + dy, z, visibility, presence)
    fun revert(crp: CropResizePad) = Landmark(crp.revertX(x), crp.revertY(y), z, visibility, presence)
}
