/*
 * Derives a user's embedding path, e.g. userId 1000 gives embed/3/1000.embed.
 */
package com.beldavel.plugins.pose.func.face

class FaceEmbed(
    val userId: Long,
    val photo: String,
    val ptMd5: String,
    val emMd5: String,
) {
    val embedRelPath: String
        get() {
            return "embed/${userId / 256}/${userId}.embed"
        }
}
