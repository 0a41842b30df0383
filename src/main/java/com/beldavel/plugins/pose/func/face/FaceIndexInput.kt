/*
 * Root folder, orgId and digests for an index job, with the store path built from hash and version
 * and index files named by metaMd5.
 */
package com.beldavel.plugins.pose.func.face

class FaceIndexInput(
    val rootFolder: String,
    val orgId: Long,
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
