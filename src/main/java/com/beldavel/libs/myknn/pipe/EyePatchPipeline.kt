/*
 * Decides whether each eye is covered by a detected patch within a head crop. On the IO
 * dispatcher, the patch and face detectors run concurrently on one crop and their results are
 * shifted to full-image coordinates. The first face's first two landmarks replace the caller's eye
 * points, and each eye scores 1 or 0 by lying inside any patch's inner area.
 */
package com.beldavel.libs.myknn.pipe

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.myknn.common.FaceDetector
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * 检测眼睛的覆盖位置
 */
object EyePatchPipeline {

    /**
     * 检测覆盖片, 和眼睛 的位置关系
     */
    suspend fun detect(
        input: EyePatchInput,
        img: CvImg,

        eyeJni: RkYOLOv8Jni,
        faceJni: FaceDetector,

        ): EyePatchOutput = withContext(Dispatchers.IO) {
        val crop = input.crop

        // Both async jobs read the same crop, and both are awaited inside use, so it is closed
        // only after both models finish.
        img.crop(crop).use { head ->
            val patchesDef = async {
                eyeJni.forward(head).map { it.translate(crop.left, crop.top) }
            }
            val faceDef = async {
                faceJni.forward(head).translate(crop.left, crop.top)
            }
            val patches = patchesDef.await()
            val faces = faceDef.await()

            val face = faces.items.firstOrNull()

            var eyeLeft = input.leftEye
            var eyeRight = input.rightEye
            if (null != face) {
                eyeLeft = face.landmarks[0]
                eyeRight = face.landmarks[1]
                // 保证 eyeLeft 是 x 较大的那个(即人的左眼)
                if (!(eyeLeft.x > eyeRight.x)) run {
                    val t = eyeLeft
                    eyeLeft = eyeRight
                    eyeRight = t
                }
            }

            val left = checkCovered(eyeLeft, patches)
            val right = checkCovered(eyeRight, patches)

            EyePatchOutput(left, right, crop, eyeLeft, eyeRight, patches, face)
        }
    }

    /**
     * 检测 点是否被某个片子覆盖(去掉片子四周各 10% 的边缘)
     * @return 覆盖为 1, 否则为 0
     */
    private fun checkCovered(eye: Point2d, patches: List<Detection>): Float {
        for (p in patches) {
            val hr = p.box.w * 0.1f
            val vr = p.box.h * 0.1f
            // Example: box left 100, right 200, top 50, bottom 150 gives an accepted range of x
            // 110–190, y 60–140, so an eye at (105, 100) scores 0; an empty list also yields 0.
            if (eye.x >= p.box.left + hr && eye.x <= p.box.right - hr &&
                eye.y >= p.box.top + vr && eye.y <= p.box.bottom - vr
            ) {
                return 1f
            }
        }
        return 0f
    }

}
