/*
 * Describes a face store by pkgId, faces hash and version, plus its user embeddings.
 */
package com.beldavel.plugins.pose.func.face

class ExamFaceStoreMeta(
    val pkgId: String,
    val facesHash: String,
    val faceVer: Int,
    val embeds: List<ExamFaceEmbed>,
)
