/*
 * Computes rectangular regions of interest from a 17-point pose indexed by BodyPart: a body crop,
 * a face crop and per-arm hand crops. The body crop starts from doCrop, a square centred between
 * the hips and sized from keypoint spread. It then grows inside the detection box to reach points
 * beyond each wrist. Both body steps need torsoVisible, so without all four hip and shoulder
 * points the whole box comes back. Face and hand crops are clamped to an image size; getHandCrops
 * calls getHandCrop per arm and may merge the two.
 */
package com.beldavel.libs.myknn.util

import com.beldavel.libs.mykcv.geometry.Line2d
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.clamp
import com.beldavel.libs.mykcv.util.clampInt
import com.beldavel.libs.myknn.model.BodyPart
import com.beldavel.libs.myknn.model.KeyPoints
import com.beldavel.libs.myknn.model.Keypoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

//only works with COCO 17 keypoints (point = BodyPart)
object Pose17Crops {
    /**
     * Most checks need a score strictly above this; getHandCrop rejects only scores below it.
     */
    private const val MIN_CROP_KEYPOINT_SCORE = 0.2f
    private val TORSO_PARTS = listOf(
        BodyPart.LEFT_HIP,
        BodyPart.RIGHT_HIP,
        BodyPart.LEFT_SHOULDER,
        BodyPart.RIGHT_SHOULDER
    )
    private const val HAND_RATIO = 1.7f
    /**
     * Returns the doCrop square, widened for each arm whose elbow and wrist both pass the
     * threshold to a point on the elbow-to-wrist line taken at HAND_RATIO. The right arm goes
     * first, so the left extension starts from the already widened roi.
     */
    fun crop(pose: KeyPoints, box: Rect2d): Rect2d {
        var roi: Rect2d = doCrop(pose, box)
        if (torsoVisible(pose)) {
            var hand = pose.point(BodyPart.RIGHT_ELBOW)
            if (hand.score > MIN_CROP_KEYPOINT_SCORE) {
                val elbow = hand
                hand = pose.point(BodyPart.RIGHT_WRIST)
                if (hand.score > MIN_CROP_KEYPOINT_SCORE) {
                    val wrist = hand
                    val handLine = Line2d(elbow.toPoint2d(), wrist.toPoint2d())
                    val handEnd = handLine.point(HAND_RATIO)
                    if (!roi.contains(handEnd)) {
                        val newRoi = extendToInclude(roi, handEnd, box)
                        // A result within the 1f tolerance of closeTo leaves roi unchanged.
                        if (!newRoi.closeTo(roi, 1f)) {
                            roi = newRoi
                        }
                    }
                }
            }
            hand = pose.point(BodyPart.LEFT_ELBOW)
            if (hand.score > MIN_CROP_KEYPOINT_SCORE) {
                val elbow = hand
                hand = pose.point(BodyPart.LEFT_WRIST)
                if (hand.score > MIN_CROP_KEYPOINT_SCORE) {
                    val wrist = hand
                    val handLine = Line2d(elbow.toPoint2d(), wrist.toPoint2d())
                    val handEnd = handLine.point(HAND_RATIO)
                    if (!roi.contains(handEnd)) {
                        val newRoi = extendToInclude(roi, handEnd, box)
                        if (!newRoi.closeTo(roi, 1f)) {
                            roi = newRoi
                        }
                    }
                }
            }
        }
        return roi
    }

    /**
     * Grows roi just enough to take in pt, then clips each edge to box, so a point outside box
     * still yields a rectangle inside it.
     */
    private fun extendToInclude(roi: Rect2d, pt: Point2d, box: Rect2d): Rect2d {
        return Rect2d(
            max(min(roi.left, pt.x), box.left),
            max(min(roi.top, pt.y), box.top),
            min(max(roi.right, pt.x), box.right),
            min(max(roi.bottom, pt.y), box.bottom)
        )
    }

    private fun doCrop(pose: KeyPoints, box: Rect2d): Rect2d {
        if (!torsoVisible(pose)) return box
        val points = pose.points
        val lh = points[BodyPart.LEFT_HIP.position]
        val rh = points[BodyPart.RIGHT_HIP.position]
        // The centre is the hip midpoint; the deltas are the largest absolute offsets from it,
        // first over the four torso points, then over every BodyPart.
        val mx = (lh.x + rh.x) / 2f
        val my = (lh.y + rh.y) / 2f
        var xDelta = 0f
        var yDelta = 0f
        var allXDelta = 0f
        var allYDelta = 0f
        for (pos in TORSO_PARTS) {
            val p = points[pos.position]
            val xd: Float = abs(mx - p.x)
            val yd: Float = abs(my - p.y)
            if (xd > xDelta) xDelta = xd
            if (yd > yDelta) yDelta = yd
        }
        for (pos in BodyPart.values()) {
            val p = points[pos.position]
            val xd: Float = abs(mx - p.x)
            val yd: Float = abs(my - p.y)
            if (xd > allXDelta) allXDelta = xd
            if (yd > allYDelta) allYDelta = yd
        }
        val w = box.width
        val h = box.height
        // Example: hips (100,200) and (140,200), shoulders (100,100) and (140,100) give centre
        // (120,200) and yDelta 100, so the torso term is 190; if the farthest point is 150 away
        // vertically the all-points term is 180, and the radius is 190 unless the farthest box
        // edge is nearer.
        val cropRadius = min(//large enough to hold all keypoints
            maxOf(xDelta * 1.9f, yDelta * 1.9f, allYDelta * 1.2f, allXDelta * 1.2f),
            //no larger than the distance to the farthest box edge
            maxOf(mx - box.left, box.right - mx, my - box.top, box.bottom - my)
        )
        // A radius over half the box's bigger side returns the box itself; otherwise the square
        // around the centre is clipped to box.
        if (cropRadius > max(w, h) / 2f) return box
        return Rect2d(
            max(mx - cropRadius, box.left), max(my - cropRadius, box.top),
            min(mx + cropRadius, box.right), min(my + cropRadius, box.bottom)
        )
    }

    private fun torsoVisible(pose: KeyPoints): Boolean {
        if (pose.isEmpty()) return false
        val points = pose.points
        for (pos in TORSO_PARTS) {
            val p = points[pos.position]
            // Written as a negation so a NaN score also fails.
            if (!(p.score > MIN_CROP_KEYPOINT_SCORE)) return false
        }
        return true
    }
    private val FACE_PARTS = listOf(
        BodyPart.NOSE,
        BodyPart.LEFT_EYE,
        BodyPart.RIGHT_EYE,
        BodyPart.LEFT_EAR,
        BodyPart.RIGHT_EAR
    )

    /**
     * Centres a square on the mean of the five face points, with half-size the larger of their
     * horizontal spread and 0.8 times the distance from that mean to the shoulder midpoint; null
     * only for an empty pose. Example: face x 90 to 130, mean (110,100), shoulder midpoint
     * (110,200) give half-size max(40, 80) = 80 and edges (30,20,190,180) before clamping.
     */
    fun cropFace(pose: KeyPoints, w: Int, h: Int): Rect2d? {
        if (pose.isEmpty()) return null
        val p0: Point2d = pose.point2d(BodyPart.NOSE)
        var minX = p0.x
        var maxX = p0.x
        var mx = 0f
        var my = 0f
        for (pos in FACE_PARTS) {
            val p: Point2d = pose.point2d(pos)
            val x = p.x
            mx += x
            my += p.y
            if (x < minX) minX = x
            if (x > maxX) maxX = x
        }
        // Divides by 5 because FACE_PARTS holds five points; no scores are checked, so each one
        // counts.
        mx /= 5f
        my /= 5f
        val center = Point2d(mx, my)
        var crop = maxX - minX
        val shoulder = pose.mid2d(BodyPart.LEFT_SHOULDER, BodyPart.RIGHT_SHOULDER)
        val ds: Double = center.distanceTo(shoulder)
        crop = max(crop, ds.toFloat() * 0.8f) //good rule of thumb
        return Rect2d(
            clampInt(center.x - crop, 0, w), clampInt(center.y - crop, 0, h),
            clampInt(center.x + crop, 0, w), clampInt(center.y + crop, 0, h)
        )
    }

    /**
     *
     * rough boxes for detecting hands
     * @param w width to clamp to
     * @param h height to clamp to
     * @param thSz minimum crop width to keep a hand
     * @param wristOffset how far the hand extends past the wrist, as a fraction of the elbow to wrist vector
     * @param halfRatio half crop size relative to the estimated arm length
     * @param sideArm estimate the arm length from shoulder-elbow and elbow-wrist distances instead of the torso
     * @return hand crops, merged into one when they overlap
     */
    fun getHandCrops(
        pose: KeyPoints,
        w: Int,
        h: Int,
        thSz: Float = 60f,
        wristOffset: Float = 0.5f,
        halfRatio: Float = 0.75f,
        sideArm: Boolean =false
    ): List<Rect2d> {
        // Left is tried first, then right; each crop is kept only if its width reaches thSz.
        val hands = ArrayList<Rect2d>()
        val l = getHandCrop(
            pose = pose,
            isLeft = true,
            w = w,
            h=h,
            wristOffset = wristOffset,
            halfRatio = halfRatio,
            sideArm = sideArm
        )
        if (l.w >=thSz) hands.add(l)
        val r = getHandCrop(
            pose = pose,
            isLeft = false,
            w = w,
            h=h,
            wristOffset = wristOffset,
            halfRatio = halfRatio,
            sideArm = sideArm
        )
        if (r.w >=thSz) hands.add(r)
        if (hands.size==2) {
            val h1 = hands[0]
            val h2 = hands[1]
            // The smaller box goes first into IOU.innerRatio; above 0.5 both crops are replaced by
            // one rectangle spanning them.
            val iou = if (h1.area() < h2.area()) {
                IOU.innerRatio(h1, h2)
            } else {
                IOU.innerRatio(h2, h1)
            }
            if (iou > 0.5f) {
                //combine into 1
                hands.clear()
                hands.add(h1.expandToInclude(h2))
            }
        }
        return hands
    }

    /**
     * Returns an empty Rect2d when elbow or wrist scores below the threshold. Otherwise the square
     * sits past the wrist along the elbow-to-wrist vector. Example: elbow (100,100), wrist
     * (100,140), wristOffset 0.5 give centre (100,160); xc 80 with halfRatio 0.75 gives half-size
     * 60 and edges (40,100,160,220) before clamping.
     */
    fun getHandCrop(
        pose: KeyPoints,
        isLeft: Boolean,
        w: Int,
        h: Int,
        wristOffset: Float = 0.5f,
        halfRatio: Float = 0.75f,
        sideArm: Boolean = false
    ): Rect2d {
        val elbow = pose.point(if (isLeft) BodyPart.LEFT_ELBOW else BodyPart.RIGHT_ELBOW)
        val wrist = pose.point(if (isLeft) BodyPart.LEFT_WRIST else BodyPart.RIGHT_WRIST)
        if (elbow.score < MIN_CROP_KEYPOINT_SCORE || wrist.score < MIN_CROP_KEYPOINT_SCORE) return Rect2d()
        val es = elbow.toPoint2d()
        val ws = wrist.toPoint2d()
        // 1.25 times the larger of a third of torsoSize and half the shoulder distance.
        val context = max(pose.torsoSize() / 3f, pose.dist2d(BodyPart.LEFT_SHOULDER, BodyPart.RIGHT_SHOULDER) / 2f) * 1.25f
        // With sideArm, the longer of that side's upper-arm and forearm lengths replaces the torso
        // context.
        val xc = if (sideArm) {
            max(pose.point2d(if (isLeft) BodyPart.LEFT_SHOULDER else BodyPart.RIGHT_SHOULDER).distanceTo(es).toFloat(), es.distanceTo(ws).toFloat())
        } else {
            context
        }
        val hand = ws.plus(ws.minus(es).scale(wristOffset))
        val crop = xc * halfRatio

        return Rect2d(
            clamp(hand.x - crop, 0f, w.toFloat()), clamp(hand.y - crop, 0f, h.toFloat()),
            clamp (hand.x + crop, 0f, w.toFloat()), clamp(hand.y + crop, 0f, h.toFloat())
        )
    }
}
