/*
 * Packages ML Kit faces with frame metadata and latency, and serialises the faces as one flat
 * float list rather than one object per face. When a CropResizePad is given, every box corner is
 * passed through its revertX or revertY before output. The head Euler angles are copied as they
 * are.
 */
package com.beldavel.plugins.pose.model

import com.google.mlkit.vision.face.Face
import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.core.CropResizePad

class FaceEvent(
    val faces: List<Face>,
    val meta: CvFrameMeta,
    val latency: Long,
    val crp: CropResizePad?
) {

    companion object {
        // Seven floats per face: left, top, right, bottom, head Euler angles X, Y, Z
        fun facesToFloats(faces: List<Face>, crp: CropResizePad?): List<Float> {
            // Empty input returns an empty list without allocating the float array.
            if (faces.isEmpty()) {
                return listOf()
            }
            // Each face owns a seven-slot block starting at i * 7, so the third face (i = 2) fills
            // indices 14 to 20.
            val out = Array<Float>(faces.size * 7) { 0f }
            for ((i, f) in faces.withIndex()) {
                val idx = i * 7
                val bounds = f.boundingBox
                var l = bounds.left.toFloat()
                var t = bounds.top.toFloat()
                var r = bounds.right.toFloat()
                var b = bounds.bottom.toFloat()
                // Without crp the raw bounding box edges go out unchanged.
                if (crp != null) {
                    l = crp.revertX(l)
                    t = crp.revertY(t)
                    r = crp.revertX(r)
                    b = crp.revertY(b)
                }
                out[idx] = l
                out[idx + 1] = t
                out[idx + 2] = r
                out[idx + 3] = b
                out[idx + 4] =
                    f.headEulerAngleX
                out[idx + 5] =
                    f.headEulerAngleY
                out[idx + 6] =
                    f.headEulerAngleZ
            }
            return out.asList()
        }
    }

    fun toJson(): Map<String, Any> {
        return mapOf(
            "faces" to facesToFloats(faces, crp),
            "width" to meta.width,
            "height" to meta.height,
            "rotate" to meta.rotate,
            "ts" to meta.ts,
            "latency" to latency
        )
    }
}
