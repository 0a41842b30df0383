/*
 * Holds an index job's root folder, pkgId and digests, and derives the store folder from facesHash
 * and faceVer and both index files from metaMd5.
 */
package com.beldavel.plugins.pose.func.face

class ExamFaceIndexInput(
    val rootFolder: String,
    val pkgId: String,
    val facesHash: String,
    val faceVer: Int,
    val metaMd5: String,
) {
    val storeRelPath: String
        get() = "store/${facesHash}-${faceVer}"
    val indexRelPath: String
        get() = "index/${metaMd5}.idx"
    val indexJsonRelPath: String
        get() = "index/${metaMd5}.json"
}
