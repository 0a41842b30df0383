/*
 * Bundles a list of face embeddings with an org id, a hash and a version.
 */
package com.beldavel.plugins.pose.func.face

class FaceStoreMeta(
    val orgId: Long,
    val facesHash: String,
    val faceVer: Int,
    val embeds: List<FaceEmbed>,
)
