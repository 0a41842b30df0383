/*
 * One search match: a usrId paired with its score.
 */
package com.beldavel.plugins.pose.func.face

class ExamSearchFace(
    val usrId: String,
    val score: Float,
)
