package com.beldavel.libs.myknn.tracker.ocsort

import org.ejml.data.FMatrixRMaj
import org.ejml.data.SingularMatrixException
import org.ejml.dense.row.CommonOps_FDRM
import org.ejml.dense.row.MatrixFeatures_FDRM
import kotlin.math.sqrt

/**
 * Kalman filter that can freeze its state when observations stop and, on the next observation,
 * restore it and replay steps interpolated between the two latest observations.
 */
class KalmanFilterNew: KFAttr() {
    /**
     * State saved by [freeze] and restored by [unfreeze]
     */
    val attr_saved = KFAttrSaved()

    // identity of dim_x
    val I = CommonOps_FDRM.identity(dim_x)

    // history observation
    var new_history: MutableList<FMatrixRMaj> = mutableListOf()

    /* tmp matrices */
    val tmp_x = FMatrixRMaj(dim_x, 1)
    val tmp_FP = FMatrixRMaj(dim_x, dim_x)
    val tmp_FPF = FMatrixRMaj(dim_x, dim_x)

    // data structure for update
    val PHT = FMatrixRMaj(dim_x, dim_z)
    val I_KH = FMatrixRMaj(dim_x, dim_x)
    val tmp_KR = FMatrixRMaj(dim_x, dim_z)
    val tmp_KRK = FMatrixRMaj(dim_x, dim_x)

    /**
     * Predict next state (prior) using the Kalman filter state propagation
     * equations.
     */
    fun predict() {
        // x = Fx
        CommonOps_FDRM.mult(F, x, tmp_x)
        // mult cannot write into one of its own inputs, so the product goes through tmp_x first.
        x.setTo(tmp_x)
        // P = FPF' * alpha^2 + Q
        CommonOps_FDRM.mult(F, P, tmp_FP)
        CommonOps_FDRM.multTransB(tmp_FP, F, tmp_FPF)
        // add(alpha, a, b, c) gives c = alpha * a + b, so only FPF' is scaled and Q is added
        // unscaled.
        CommonOps_FDRM.add(_alpha_sq, tmp_FPF, Q, P)

        x_prior.setTo(x)
        P_prior.setTo(P)
    }

    fun update(z_: FMatrixRMaj) {
        // Recorded before the empty check, so missed steps also take a history slot and count as
        // time steps in unfreeze.
        addHistory(z_)

        // an empty measurement means no observation in this step
        if (z_.numCols == 0) {
            // Freeze only on the first miss; later misses keep that snapshot.
            if (observed) {
                freeze()
            }
            observed = false
            z.zero()
            // With nothing observed, the posterior is the prediction.
            x_post.setTo(x)
            P_post.setTo(P)
            y.zero()
            return
        }

        // Restore and replay before applying the new measurement, so it lands on the interpolated
        // state.
        if (!observed) {
            unfreeze()
        }
        observed = true

        doUpdate(z_)
    }

    private fun doUpdate(z: FMatrixRMaj) {
        // y = z - Hx
        CommonOps_FDRM.mult(H, x, y)
        CommonOps_FDRM.subtract(z, y, y)

        // S = HPH' + R
        // project system uncertainty into measurement space
        CommonOps_FDRM.multTransB(P, H, PHT)
        CommonOps_FDRM.mult(H, PHT, S)
        CommonOps_FDRM.addEquals(S, R)

        // SI = inv(S)
        if (!CommonOps_FDRM.invert(S, SI)) {
            // Thrown instead of continuing with a gain built from a singular S.
            throw SingularMatrixException("Cannot invert SI")
        }
        // invert can succeed yet produce NaN or infinite entries.
        if (MatrixFeatures_FDRM.hasUncountable(SI)) {
            throw SingularMatrixException("Solution contains uncountable numbers")
        }
        // K = PH'SI
        CommonOps_FDRM.mult(PHT, SI, K)

        // x = x + Ky
        CommonOps_FDRM.mult(K, y, tmp_x)
        CommonOps_FDRM.addEquals(x, tmp_x)

        // P = (I-KH)P(I-KH)' + KRK'
        // This is more numerically stable and works for non-optimal K vs
        // the equation P = (I-KH)P usually seen in the literature.

        // I_KH = I - KH
        CommonOps_FDRM.mult(K, H, I_KH)
        CommonOps_FDRM.subtract(I, I_KH, I_KH)

        // tmp_FP = (I-KH)P
        CommonOps_FDRM.mult(I_KH, P, tmp_FP)
        // P = (I-KH)P(I-KH)' + KRK'
        CommonOps_FDRM.multTransB(tmp_FP, I_KH, tmp_FPF)
        CommonOps_FDRM.mult(K, R, tmp_KR)
        CommonOps_FDRM.multTransB(tmp_KR, K, tmp_KRK)
        CommonOps_FDRM.add(tmp_FPF, tmp_KRK, P)

        // Z = z
        this.z.setTo(z)
        // Posterior
        x_post.setTo(x)
        P_post.setTo(P)
    }

    /**
     * freeze when performing [update] with an empty measurement
     */
    private fun freeze() {
        attr_saved.isInitialized = true
        // Snapshot of the state at the first missed step.
        copyTo(attr_saved)
        copyHistory(attr_saved.history_obs)
    }

    private fun unfreeze() {
        // Nothing was frozen, so the current state is used as is.
        if (!attr_saved.isInitialized) return

        // Must run before the restore below, which copies the saved state back over this one.
        copyHistory(new_history)
        // restore
        attr_saved.copyTo(this)

        // drop the oldest observation
        history_obs.removeFirstOrNull()

        var x1: Float? = null
        var y1: Float? = null
        var s1: Float? = null
        var r1: Float? = null
        var index1 = -1

        var index2 = -1

        // find the first two non-empty observations
        for (index in new_history.indices) {
            val bbox: FMatrixRMaj = new_history[index]
            if (bbox.numCols == 0) continue
            if (index1 == -1) {
                index1 = index
                x1 = bbox[0]
                y1 = bbox[1]
                // s = sqrt(w*h) and r = sqrt(w/h), so s*r = w and s/r = h; w=8, h=2 gives s=4,
                // r=2.
                s1 = sqrt(bbox[2] * bbox[3])
                r1 = sqrt(bbox[2] / bbox[3])
            } else {
                index2 = index
                break
            }
        }

        // With fewer than two non-empty entries nothing is replayed and the restored state stands.
        if (x1 != null && y1 != null && s1 != null && r1 != null && index2 != -1) {
            val bbox2 = new_history[index2]
            val x2 = bbox2[0]
            val y2 = bbox2[1]
            val s2 = sqrt(bbox2[2] * bbox2[3])
            val r2 = sqrt(bbox2[2] / bbox2[3])
            val time_gap = index2 - index1

            // steps run from the second observation towards the first one
            val dx = (x1 - x2) / time_gap
            val dy = (y1 - y2) / time_gap
            val ds = (s1 - s2) / time_gap
            val dr = (r1 - r2) / time_gap

            for (i in 0 until time_gap) {
                // The last step lands exactly on the first observation; x2=10, x1=16, gap 3 gives
                // 12, 14, 16.
                val x = x2 + (i + 1).toFloat() * dx
                val y = y2 + (i + 1).toFloat() * dy
                val s = s2 + (i + 1).toFloat() * ds
                val r = (i + 1).toFloat() * dr + r2
                val bbox1 = floatArrayOf(x, y, s * r, s / r)
                // call unfrozen update
                doUpdate(FMatrixRMaj(4, 1, true, *bbox1))
                // No predict after the last virtual update, since the real measurement is applied
                // next.
                if (i == time_gap - 1) {
                    break
                }
                // call freeze update
                predict()
            }
        }

        // Cleared so a later re-observation without a new freeze does not restore again.
        attr_saved.isInitialized = false
    }
}
