/*
 * Reports whether a face search succeeded, with an optional message, a face and the matches, which
 * default to empty.
 */
package com.beldavel.plugins.pose.func.face

import com.beldavel.libs.myknn.model.Face

class SearchFaceResult(
    val success: Boolean,
    val msg: String?,
    val face: Face?=null,
    val matches: List<SearchFace> = emptyList()
)
