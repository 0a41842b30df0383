/*
 * One face search hit: a user id and the score it matched with.
 */
package com.beldavel.plugins.pose.func.face

class SearchFace(
    val userId: Long,
    val score: Float,
)
