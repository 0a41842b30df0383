/*
 * Follows one object's box from frame to frame with a Kalman filter. Its 7-entry state is centre
 * x, centre y, area s, aspect ratio r, plus rates for x, y and s, which F adds to those values on
 * each step. predict advances the filter, ages the track and turns the state back into a box.
 * update records a valid detection, its unit direction from an observation up to delta_t frames
 * older, and the hit counters. The since and hit_streak counters only make sense when each predict
 * is followed by at most one update.
 */
package com.beldavel.libs.myknn.tracker.ocsort

import android.util.Log
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.tracker.common.TrackBox
import com.beldavel.libs.myknn.tracker.common.TsDet
import org.ejml.data.FMatrixRMaj
import org.ejml.dense.row.NormOps_FDRM
import java.util.LinkedList
import kotlin.math.sqrt

class KalmanBoxTracker(
    val id: Int,
    val bbox: TsDet,
    val delta_t: Int = 3) {


    /**
     * age counts predict calls. since counts predicts since the last valid detection. hits counts
     * every valid detection.
     */
    var age: Int = 0
    var hit_streak: Int = 0// number of continuing hit
    var hits: Int = 0
    var since: Int = 0

    // kalman
    val kf: KalmanFilterNew
    var box: Rect2d


    class AgeDet(val age:Int, val det: TsDet) {}

    /**
     * Newest first, capped at 100 entries by addObs. The detection stored here at construction
     * keeps the list from ever being empty.
     */
    val observations: LinkedList<AgeDet> // 缓存最近的观测用于计算朝向
    var last_obs: TsDet// 最后一个有效的观测
    /**
     * Holds (dy, dx), with y first, as a unit vector.
     */
    val velocity : FMatrixRMaj // 缓存速度/朝向(单位向量)

    init {
        this.kf = createKalmanFilter(bbox)
        box = bbox.det.box

        observations = LinkedList()

        last_obs = bbox
        velocity = FMatrixRMaj(2, 1)
        observations.add(AgeDet(age, bbox))
    }

    fun update(det:TsDet?) {

        // A null detection or an invalid box still calls kf.update, with an empty matrix, and
        // leaves the observation bookkeeping unchanged.
        if (det != null && det.box.isValid()) {
            last_obs = det
            // Runs before addObs, so the new detection never serves as its own reference point.
            val dt_det: TsDet = kPrevObs()
            velocity.setTo(speed_direction(dt_det.box, det.box))
            addObs(AgeDet(age, det))
            since = 0
            hits += 1
            hit_streak += 1
            kf.update(rect_to_z(det.box))
        } else {
            // 用于维持KF
            kf.update(FMatrixRMaj())
        }
    }

    fun predict(): Rect2d {
        val x = kf.x
        // If the area rate would push the area to zero or below, the rate is zeroed. For example,
        // s=50 and rate -60 gives -10, so the rate becomes 0.
        if (x.get(6) + x.get(2) <= 0) {
            x.set(6, x.get(6) * 0.0f)
        }

        kf.predict()

        this.age += 1
        // A predict with no valid update since the previous one breaks the streak.
        if (this.since > 0) {
                this.hit_streak = 0
            }
            this.since += 1
            box = x_to_rect(kf.x)


            // if invalid Rect, hold last observation
            if (!box.isValid())
            {
                Log.w("Kalman", "predict invalid box $box, use last obs ${last_obs.box}")

                box = last_obs.box

                val z: FMatrixRMaj = rect_to_z(box)

                for (i in 0 until 4) {
                    x.set(i, 0, z.get(i, 0))
                }
                x.set(4, 0.0f)
                x.set(5, 0.0f)
                x.set(6, 0.0f)
            }

            return box

    }

    val trackBox: TrackBox get() {
        return TrackBox(id, last_obs, box, age, since)
    }
    private fun addObs(ad: AgeDet){
        observations.add(0, ad)
        if (observations.size > 100) {
            observations.removeLast()
        }
    }

    // oldest observation within delta_t frames
    fun kPrevObs(): TsDet {
        var dt_ad: AgeDet = observations.first

        for (ad in observations) {
            if (this.age - ad.age > delta_t) {
                break
            }
            if (ad.age < dt_ad.age) {
                dt_ad = ad
            }
        }
        return dt_ad.det
    }

    companion object {

        fun rect_to_z(
            box: Rect2d,
        ): FMatrixRMaj /* x,y,s,r */ {
            /*
        Takes a bounding box and returns z in the form
          [x,y,s,r] where x,y is the centre of the box and s is the scale/area and r is
          the aspect ratio
    */
            val cx: Float = box.cx()
            val cy: Float = box.cy()
            val s: Float = box.area() // scale is just area
            // The small epsilon keeps a zero-height box from dividing by zero.
            val r: Float = box.w / (box.h + 1e-6f) // ratio

            return FMatrixRMaj(4, 1, true, cx, cy, s, r)
        }

        fun x_to_rect(x: FMatrixRMaj): Rect2d /* x,y,w,h */ {
            // Inverts rect_to_z. For example, s=200 and r=2 give w=20 and h=10. If s*r is
            // negative, the sqrt yields NaN.
            val w = sqrt(x.get(2) * x.get(3))
            val h = x.get(2) / w

            return Rect2d.fromLTWH(x.get(0) - w / 2f, x.get(1) - h / 2f, w, h)
        }

        fun speed_direction(
            b1: Rect2d,
            b2: Rect2d,
        ): FMatrixRMaj /* 单位 向量 */ {
            val c1 = b1.cx() to b1.cy()
            val c2 = b2.cx() to b2.cy()

            // The y difference comes first. For centres (0,0) to (3,4), the result is (4,3), which
            // normalizes to (0.8,0.6).
            val speed = FMatrixRMaj(2, 1, true, c2.second - c1.second, c2.first - c1.first)

            NormOps_FDRM.normalizeF(speed)

            return speed
        }

        fun createKalmanFilter(bbox: TsDet): KalmanFilterNew {

            val filter: KalmanFilterNew = KalmanFilterNew()

            val dim_z = filter.dim_z
            val dim_x = filter.dim_x

            // These entries make each predict add the rates in x[4..6] to x, y and s.
            val f = filter.F
            f[0, 4] = 1f
            f[1, 5] = 1f
            f[2, 6] = 1f

            // The measurement picks out the first four state entries.
            val h = filter.H
            h[0, 0] = 1f
            h[1, 1] = 1f
            h[2, 2] = 1f
            h[3, 3] = 1f

            // Only the s and r entries are scaled, making those measurements count for less than
            // the centre.
            val r = filter.R
            for (i in 2 until  dim_z) {
                r[i, i] *= 10f
            }

            // The rate entries end up 10000 times their starting value and the others 10 times.
            val p = filter.P
            for (i in 4 until  dim_x) {
                p[i, i] *= 1000f
            }
            for (i in 0 until  dim_x) {
                p[i, i] *= 10f
            }

            val q = filter.Q
            // The last rate entry is scaled twice, by 0.0001 in total. Entries 4 and 5 are scaled
            // by 0.01.
            q[dim_x-1, dim_x-1] *= 0.01f
            for (i in 4 until  dim_x) {
                q[i, i] *= 0.01f
            }

            // Only the first four state entries are seeded from the detection. The rates keep the
            // filter's initial values.
            val z = rect_to_z(bbox.box)
            val x = filter.x
            for (i in 0 until 4) {
                x[i, 0] = z[i, 0]
            }

            return filter
        }
    }
}
