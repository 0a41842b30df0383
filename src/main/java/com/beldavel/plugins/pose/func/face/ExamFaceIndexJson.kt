/*
 * Plain record of pkgId, faces hash, version, meta digest and index digest.
 */
package com.beldavel.plugins.pose.func.face

class ExamFaceIndexJson(
    val pkgId: String,
    val facesHash: String,
    val faceVer: Int,
    val metaMd5: String,
    val indexMd5: String,
)
