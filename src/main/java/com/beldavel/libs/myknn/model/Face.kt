/*
 * Holds one detected face box, its score and its landmark points; translate and revert each return
 * a new Face with the box and every landmark mapped the same way, keeping the score and the
 * landmark count.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Rect2d

class Face(
    var box: Rect2d,
    var score: Float,
    var lmsPerFace: Int,
    @JvmField var landmarks: List<Point2d>,
) {
    fun translate(dx: Float, dy: Float): Face {
        return Face(
            box.translate(dx, dy),
            score,
            lmsPerFace,
            landmarks.map { it.translate(dx, dy) }.toList())
    }

    fun revert(crp: CropResizePad): Face {
        return Face(
            box.revert(crp),
            score,
            lmsPerFace,
            landmarks.map { it.revert(crp) }.toList())
    }
}
