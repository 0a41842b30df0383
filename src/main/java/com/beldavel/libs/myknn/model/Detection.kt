/*
 * Holds one object detection: a float box with a class id, score and label, stored six floats per
 * record when flattened. translate and revert return new detections, while clamp edits the box in
 * place. parseFloats and toFloats mirror each other except for the label, which toFloats drops and
 * parseFloats rebuilds from the class id.
 */
package com.beldavel.libs.myknn.model

import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.clamp
import kotlin.math.exp

class Detection(
    var box: Rect2d,
    val cls: Int,
    val score: Float,
    val label: String,
) {
    fun translate(dx: Float, dy: Float): Detection = Detection(box.translate(dx, dy), cls, score, label)

    /**
     * Maps only the box back to source-image coordinates; the class, score and label are kept
     * unchanged.
     */
    fun revert(crp: CropResizePad): Detection = Detection(box.revert(crp), cls, score, label)

    /**
     * Clamps the box in place to the image 0..w, 0..h.
     */
    fun clamp(h: Float, w: Float) {
        // The parameters come height first. For example, with w=640 a left edge of -5 becomes 0
        // and a right edge of 700 becomes 640.
        box.left = clamp(box.left, 0f, w)
        box.top = clamp(box.top, 0f, h)
        box.right = clamp(box.right, 0f, w)
        box.bottom = clamp(box.bottom, 0f, h)
    }

    companion object {
        /**
         * Floats per detection: left, top, right, bottom, score, cls. A list is a plain run of
         * records with no count header.
         */
        const val kFloats = 6

        val sLabelsCoco = listOf(
            "person", "bicycle", "car", "motorcycle", "airplane", "bus", "train", "truck", "boat",
            "traffic light", "fire hydrant", "stop sign", "parking meter", "bench", "bird", "cat",
            "dog", "horse", "sheep", "cow", "elephant", "bear", "zebra", "giraffe", "backpack",
            "umbrella", "handbag", "tie", "suitcase", "frisbee", "skis", "snowboard", "sports ball",
            "kite", "baseball bat", "baseball glove", "skateboard", "surfboard", "tennis racket",
            "bottle", "wine glass", "cup", "fork", "knife", "spoon", "bowl", "banana", "apple",
            "sandwich", "orange", "broccoli", "carrot", "hot dog", "pizza", "donut", "cake", "chair",
            "couch", "potted plant", "bed", "dining table", "toilet", "tv", "laptop", "mouse",
            "remote", "keyboard", "cell phone", "microwave", "oven", "toaster", "sink",
            "refrigerator", "book", "clock", "vase", "scissors", "teddy bear", "hair drier",
            "toothbrush"
        )

        fun parseFloats(raw: FloatArray, labels: List<String>): List<Detection> {
            // A size that is not a multiple of 6 throws. Twelve floats give two records, at
            // offsets 0 and 6, and an empty array gives an empty list.
            require(raw.size % kFloats == 0) { "invalid Detection float array size: ${raw.size}" }
            // The mapper is built once per call and shared by every record.
            val labelFn = LabelsMapper(labels)
            return (0 until raw.size / kFloats).map { parseSingle(raw, it * kFloats, labelFn) }
        }

        /**
         * Reads one record (kFloats floats) from begin.
         */
        fun parseSingle(raw: FloatArray, begin: Int, labelFn: (Int) -> String): Detection {
            // The class id is stored as a float and truncated, so 2.0 and 2.7 both give class 2,
            // which also picks the label.
            val cls = raw[begin + 5].toInt()
            return Detection(
                Rect2d(raw[begin], raw[begin + 1], raw[begin + 2], raw[begin + 3]),
                cls, raw[begin + 4], labelFn(cls)
            )
        }

        fun toFloats(dets: List<Detection>): FloatArray {
            val ret = FloatArray(dets.size * kFloats)
            dets.forEachIndexed { i, d ->
                val p = i * kFloats
                ret[p] = d.box.left
                ret[p + 1] = d.box.top
                ret[p + 2] = d.box.right
                ret[p + 3] = d.box.bottom
                ret[p + 4] = d.score
                ret[p + 5] = d.cls.toFloat()
            }
            return ret
        }

        /**
         * Maps a raw logit to 0..1: sigmoid(0) is 0.5 and sigmoid(2) is about 0.88.
         */
        fun sigmoid(x: Float): Float = 1f / (1f + exp(-x))
    }
}
