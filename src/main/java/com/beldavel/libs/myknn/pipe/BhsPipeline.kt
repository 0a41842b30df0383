/*
 * Finds the largest detected person in a frame and looks for a shoe near their feet. The body/head
 * model scans the whole image, calcShoeRoi derives a region from the chosen person's head or body
 * box, and the shoe model runs on a crop whose result is shifted back to full-image coordinates.
 */
package com.beldavel.libs.myknn.pipe

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.BhPerson
import com.beldavel.libs.myknn.model.BhsPerson
import com.beldavel.libs.myknn.model.ShoeInfo
import com.beldavel.libs.myknn.rknn.RkShoeJni
import com.beldavel.libs.myknn.rknn.RkYOLOv5Jni
import kotlin.math.max
import kotlin.math.min

object BhsPipeline {

    /**
     * 全流程检测, 检测出体最大的那个人体(以其头和鞋为代表)
     *
     * @param rtl 是否朝向右
     */
    fun detectBhsPerson(
        bhJni: RkYOLOv5Jni,
        shoeJni: RkShoeJni,
        img: CvImg,
        rtl: Boolean,
    ): BhsPerson? {
        val dets = detectBhPersons(bhJni, img)
        val psn = BhPerson.biggest(dets) ?: return null

        val shoe = detectShoe(shoeJni, img, rtl, psn)
        return BhsPerson(psn, shoe)
    }

    // ============================================================

    fun detectBhPersons(bhJni: RkYOLOv5Jni, img: CvImg): List<BhPerson> {
        val dets = bhJni.forward(img)
        return BhPerson.assemble(dets, img.h)
    }

    private fun detectShoe(
        shoeJni: RkShoeJni,
        img: CvImg,
        rtl: Boolean,
        psn: BhPerson,
    ): ShoeInfo? {
        val roi = calcShoeRoi(psn, rtl, img)
        // The crop is released once forward returns; a null shoe yields a person with no shoe
        // rather than a null result.
        val shoe = MykCvJni.crop(img, roi).use { crop ->
            shoeJni.forward(crop, rtl, 0)
        } ?: return null

        return shoe.translate(roi.left, roi.top)
    }

    private fun calcShoeRoi(psn: BhPerson, rtl: Boolean, img: CvImg): Rect2d {
        val h = psn.head
        val b = psn.body

        // Unit is the head height when a head exists, else body height / 5.5; the horizontal
        // anchor follows the same choice.
        var unit: Float = b.box.height / 5.5f
        var centerX = b.box.cx()
        if (h != null) {
            unit = h.box.height
            centerX = h.box.cx()
        }
        var right: Float = centerX + (if (rtl) 1.5f else 2.5f) * unit
        var left: Float = centerX - (if (rtl) 2.5f else 1.5f) * unit
        left = min(left, b.box.left)
        right = max(right, b.box.right)
        if (left < 0f) left = 0f
        if (right > img.w) right = img.w.toFloat()
        val width: Float = (right - left)
        // Region is square (height equals width) unless clipped; e.g. no head, body left 150,
        // right 260, bottom 300, height 110, cx 200, rtl true: unit 20, x spans 150–260, bottom
        // 355, top 245.
        var bottom: Float = b.box.bottom + width / 2f
        if (bottom > img.h) bottom = img.h.toFloat()
        var top: Float = (bottom - width)
        if (top < 0f) top = 0f
        return Rect2d(left = left, top = top, right = right, bottom = bottom)
    }

}
