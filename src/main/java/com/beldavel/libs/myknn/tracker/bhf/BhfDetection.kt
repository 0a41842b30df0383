package com.beldavel.libs.myknn.tracker.bhf

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.myknn.common.Detector
import com.beldavel.libs.myknn.common.FaceDetector
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.Face
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Per-frame BHF detection output, expressed in the source frame's pixel space.
 *
 * Holds the detector output split by class (`bodies` from `cls=0`, `heads` from `cls=1`)
 * plus the detected `faces`.
 *
 * Detection results are in source-pixel coordinates (already reverted from the letterboxed
 * inference space) so they are ready to pair with a [CvFrameMeta].
 */
class BhfDetection(
    val meta: CvFrameMeta,
    val bodies: List<Detection>,
    val heads: List<Detection>,
    val faces: List<Face>) {

    companion object {
        /**
         * Run a single shared cropResizePad on [frame]'s RGB image, then run the body/head
         * and face models concurrently on Dispatchers.IO, and revert their outputs into
         * source pixels. Returns once both models have completed.
         *
         * @param bhJni body/head detection model
         * @param faceJni face detection model, or null to skip face detection
         * @param minFace min face size in source pixels; ignored when
         *   [faceJni] is null. Default 40.
         */
        suspend fun detect(
            frame: CvFrame,
            bhJni: Detector,
            faceJni: FaceDetector?,
            minFace: Int = 40): BhfDetection = withContext(Dispatchers.IO) {
            val img = frame.rgb()
            val meta = frame.meta()
            // Both models use this single crop, so one revert mapping serves both outputs.
            val crp = CropResizePad.to640x384(img)
            // Both async jobs are awaited inside this block, so the shared image is only closed
            // after both models have finished reading it.
            MykCvJni.cropResizePad(img, crp).use { crpImg ->
                val pendingDets = async { detectBhs(bhJni, crpImg, crp) }
                val pendingFaces = async { detectFaces(faceJni, crpImg, crp, minFace) }

                val bhs = pendingDets.await()
                val faces = pendingFaces.await()
                // Detections whose cls is neither 0 nor 1 are dropped.
                val bodies = bhs.filter { it.cls == 0 }
                val heads = bhs.filter { it.cls == 1 }
                BhfDetection(meta, bodies, heads, faces)
            }
        }

        private fun detectBhs(
            bhJni: Detector,
            img: CvImg,
            crp: CropResizePad): List<Detection> {
            val dets = bhJni.forward(img)
            return dets.map { it.revert(crp) }
        }

        private fun detectFaces(
            faceJni: FaceDetector?,
            img: CvImg,
            crp: CropResizePad,
            minFace: Int): List<Face> {
            // With no face model, the result still holds bodies and heads, with an empty face
            // list.
            if (faceJni == null) return emptyList()
            // The face model works on the resized image, so the source-pixel minimum is scaled by
            // the smaller axis factor; e.g. minFace 40 with sx 0.5 and sy 0.6 gives 20, truncated
            // by toInt.
            val scaledMinFace = (minFace * min(crp.sx, crp.sy)).toInt()
            val faceOut = faceJni.forward(img, 0.35f, 0.45f, scaledMinFace)
            return faceOut.items.map { it.revert(crp) }
        }
    }
}
