/*
 * Derives the relative path of one user's embedding file from usrId; photo and the two digests are
 * only carried.
 */
package com.beldavel.plugins.pose.func.face

class ExamFaceEmbed(
    val usrId: String,
    val photo: String,
    val ptMd5: String,
    val emMd5: String,
) {
    val embedRelPath: String
        get() {
            val f1 = if (usrId.length >= 2) {
                usrId.substring(usrId.length - 2)
            } else {
                usrId
            }
            val numberId = usrId.all {
                it.isDigit()
            }
            // An all-digit usrId "1000" gives folder 1000/256 = "3", so embed/3/1000.embed; "ab12"
            // gives embed/12/ab12.embed.
            val f2 = if (numberId) {
                (usrId.toLong() / 256).toString()
            } else {
                f1
            }
            return "embed/${f2}/${usrId}.embed"
        }
}
