/*
 * Record pairing orgId, faces hash and version with meta and index digests.
 */
package com.beldavel.plugins.pose.func.face

class FaceIndexJson(
    val orgId: Long,
    val facesHash: String,
    val faceVer: Int,
    val metaMd5: String,
    val indexMd5: String,
)
