/*
 * Converts a list of faces to and from one flat float array: a face count, a landmark count, then
 * per face four box edges, a score and an x,y pair per landmark. parseFloats checks the total
 * length, builds Face objects and sorts them; toFloats writes the same layout back, and translate
 * shifts every face.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Rect2d

class Faces(
    val size: Int, // number of faces
    val lmsPerFace: Int, // landmarks per face
    val items: List<Face>,
) {

    fun isEmpty() = items.isEmpty()

    fun toFloats(): FloatArray {
        // Example: 2 faces with 5 landmarks need 2 + 2 * (5 + 10) = 32 floats.
        val nTotal = 1 + 1 + 5 * size + 2 * lmsPerFace * size
        val ret = FloatArray(nTotal)
        var i = 0
        // total 1 float
        ret[i++] = size.toFloat()
        // lmsPerFace 1 float
        ret[i++] = lmsPerFace.toFloat()

        // individual items
        for (j in 0..<size) {
            // Reads by the size field, so items must hold at least size faces, and each face must
            // hold at least lmsPerFace landmarks.
            val face = items[j]
            val box = face.box
            // face box 4
            ret[i++] = box.left
            ret[i++] = box.top
            ret[i++] = box.right
            ret[i++] = box.bottom
            // score 1
            ret[i++] = face.score
            // landmarks 2 * lmsPerFace
            val lms = face.landmarks
            for (k in 0..<lmsPerFace) {
                val kp = lms[k]
                ret[i++] = kp.x
                ret[i++] = kp.y
            }
        }
        return ret
    }

    fun translate(dx: Float, dy: Float): Faces {
        return Faces(
            size, lmsPerFace, items.map { it.translate(dx, dy) }.toList())
    }

    companion object {
        const val kDefLmsPerFace = 5

        fun empty(): Faces {
            // An empty set still reports the default of five landmarks per face.
            return Faces(0, kDefLmsPerFace, emptyList())
        }

        fun parseFloats(raw: FloatArray): Faces {
            if (raw.isEmpty()) return empty()
            val expectTotal = raw.size
            require(raw.size >= 2) { "invalid Faces float array size: ${raw.size}" }
            val size = raw[0].toInt() // faces total
            val lmsPerFace = raw[1].toInt() // landmarks per face
            val itemSize = 5 + 2 * lmsPerFace
            // Uses the same formula as toFloats, so a mismatched count or landmark number fails
            // here before any read past the end of the array.
            require(expectTotal == 2 + size * itemSize) {
                "invalid Faces float array total: ${raw.size}, size: $size, lmsPerFace: $lmsPerFace"
            }

            val list = mutableListOf<Face>()
            for (s in 0..<size) {
                val baseIdx = 2 + itemSize * s
                // face box: l,t,r,b
                val l = raw[baseIdx + 0]
                val t = raw[baseIdx + 1]
                val r = raw[baseIdx + 2]
                val b = raw[baseIdx + 3]
                // score: p
                val p = raw[baseIdx + 4]
                val fb = Rect2d(l, t, r, b)
                val lms = mutableListOf<Point2d>()
                for (k in 0..<lmsPerFace) {
                    val xIdx = baseIdx + 5 + 2 * k
                    val x = raw[xIdx + 0]
                    val y = raw[xIdx + 1]
                    val kp = Point2d(x, y)
                    lms.add(kp)
                }
                list.add(Face(fb, p, lmsPerFace, lms))
            }

            if (list.size > 1) {
                // Ordering by box area times score puts large, confident faces first, so the list
                // order can differ from the native order.
                list.sortByDescending { it.box.area() * it.score }
            }

            return Faces(size, lmsPerFace, list)
        }

        fun ofSingle(face: Face): Faces {
            return Faces(1, face.lmsPerFace, listOf(face))
        }
    }
}
