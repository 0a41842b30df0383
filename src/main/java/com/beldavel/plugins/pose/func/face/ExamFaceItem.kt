/*
 * Adapts a usrId and its float embedding to the knn library's Item interface, so the id is the
 * item key and the array length is its dimension count.
 */
package com.beldavel.plugins.pose.func.face

import com.github.jelmerk.knn.Item
import java.util.Arrays

class ExamFaceItem(
    val usrId: String,
    val embedding: FloatArray
) : Item<String, FloatArray> {
    override fun id(): String {
        return usrId
    }

    override fun vector(): FloatArray {
        return embedding
    }

    override fun dimensions(): Int {
        return embedding.size
    }

    /**
     * Prints every embedding value, so the string grows with the vector length.
     */
    override fun toString(): String {
        return "ExamFaceItem{" +
                "usrId='" + usrId + '\'' +
                ", embedding=" + Arrays.toString(embedding) +
                '}'
    }
}
