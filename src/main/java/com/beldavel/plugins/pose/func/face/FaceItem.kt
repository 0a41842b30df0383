/*
 * Wraps a user id and its face embedding as a nearest-neighbour index item, keyed by the id, with
 * dimensions taken from the array length.
 */
package com.beldavel.plugins.pose.func.face

import com.github.jelmerk.knn.Item

class FaceItem(val userId: Long, val embedding: FloatArray) : Item<Long, FloatArray> {
    override fun id(): Long = userId
    override fun vector(): FloatArray = embedding
    override fun dimensions(): Int = embedding.size

    override fun toString(): String {
        return "FaceItem{userId='$userId', embedding=${embedding.contentToString()}}"
    }
}
