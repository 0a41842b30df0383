/*
 * Holds the complete numeric state of a Kalman filter: a dim_x-entry state, a dim_z-entry
 * measurement, and their EJML float matrices, each allocated once at construction. copyTo moves
 * values between two instances by overwriting the target's existing matrices. The bounded
 * observation history is kept apart and is copied only through copyHistory.
 */
package com.beldavel.libs.myknn.tracker.ocsort

import org.ejml.data.FMatrixRMaj
import org.ejml.dense.row.CommonOps_FDRM

abstract class KFAttr(
    val dim_z: Int = 4,
    val dim_x: Int = 7,
    var history_size: Int = 70
) {
    var observed: Boolean = false // at least has observed
    // State vector, 7x1
    var x: FMatrixRMaj = FMatrixRMaj(dim_x, 1)
    var P: FMatrixRMaj = CommonOps_FDRM.identity(dim_x)
    var Q: FMatrixRMaj = CommonOps_FDRM.identity(dim_x)

    /** Control transition matrix.  */
    var B: FMatrixRMaj = CommonOps_FDRM.identity(dim_x)

    // State transition matrix, 7x7
    var F: FMatrixRMaj = CommonOps_FDRM.identity(dim_x)

    // Measurement function, 4x7
    var H: FMatrixRMaj = FMatrixRMaj(dim_z, dim_x)
    var R: FMatrixRMaj = CommonOps_FDRM.identity(dim_z)

    // Fading memory control
    var _alpha_sq: Float = 1f

    // 7 x 4
    var M: FMatrixRMaj = FMatrixRMaj(dim_x, dim_z)

    var z: FMatrixRMaj = FMatrixRMaj(dim_z, 1)
    var K: FMatrixRMaj = FMatrixRMaj(dim_x, dim_z)
    var y: FMatrixRMaj = FMatrixRMaj(dim_x, 1)
    var S: FMatrixRMaj = FMatrixRMaj(dim_z, dim_z)
    var SI: FMatrixRMaj = FMatrixRMaj(dim_z, dim_z)

    // prior
    var x_prior: FMatrixRMaj = FMatrixRMaj(dim_x, 1)
    var P_prior: FMatrixRMaj = CommonOps_FDRM.identity(dim_x)

    // post
    var x_post: FMatrixRMaj = FMatrixRMaj(dim_x, 1)
    var P_post: FMatrixRMaj = CommonOps_FDRM.identity(dim_x)


    // history of observations, newest first
    var history_obs: MutableList<FMatrixRMaj> = mutableListOf<FMatrixRMaj>()

    /**
     * Writes this instance's values into the matrices that already belong to that, so references
     * held to that's matrices stay live. observed, history_obs, history_size and the dimensions
     * are not copied.
     */
    fun copyTo(that: KFAttr) {
        that.x.setTo(this.x)
        that.P.setTo(this.P)
        that.Q.setTo(this.Q)

        that.B.setTo(this.B)
        that.F.setTo(this.F)

        that.H.setTo(this.H)
        that.R.setTo(this.R)
        that._alpha_sq = this._alpha_sq

        that.M.setTo(this.M)
        that.z.setTo(this.z)
        that.K.setTo(this.K)
        that.y.setTo(this.y)
        that.S.setTo(this.S)
        that.SI.setTo(this.SI)

        that.x_prior.setTo(this.x_prior)
        that.P_prior.setTo(this.P_prior)

        that.x_post.setTo(this.x_post)
        that.P_post.setTo(this.P_post)
    }

    /**
     * Replaces that's contents with the same matrix objects held here, so later edits to a stored
     * matrix show up in both lists.
     */
    fun copyHistory(that: MutableList<FMatrixRMaj>) {
        that.clear()
        that.addAll(this.history_obs)
    }

    /**
     * Stores the caller's matrix itself, not a copy, at the front. With the default history_size
     * of 70, the 71st insert drops the oldest entry and leaves 70.
     */
    fun addHistory(z: FMatrixRMaj) {
        history_obs.add(0, z)

        // 双端队列操作
        if (history_obs.size > history_size) {
            history_obs.removeLast()
        }
    }
}
