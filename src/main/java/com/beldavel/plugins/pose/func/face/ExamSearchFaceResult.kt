/*
 * Face search outcome: success flag, message, detected face and matches, with no face and no
 * matches by default.
 */
package com.beldavel.plugins.pose.func.face

import com.beldavel.libs.myknn.model.Face

class ExamSearchFaceResult(
    val success: Boolean,
    val msg: String?,
    val face: Face? = null,
    val matches: List<ExamSearchFace> = emptyList(),
) {
}
