/*
 * Outcome of an embedding attempt: success flag, message and face, if any.
 */
package com.beldavel.plugins.pose.func.face

import com.beldavel.libs.myknn.model.Face

class FaceEmbedResult(
    val success: Boolean,
    val msg: String?,
    val face: Face?,
)
