package com.beldavel.plugins.pose.feature

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Log

class AutoFocusFeature(mChars: CameraCharacteristics) :
    CameraFeature<Boolean>(mChars) {
    /**
     * Defaults to true, meaning continuous focus until set to false.
     */
    var currentSetting = true

    override var value: Boolean
        /** Gets whether or not the auto-focus is locked to the current focus.  */
        get() = currentSetting
        /**
         * Sets whether or not the auto-focus should be locked to the current focus.
         *
         *
         * This will be ignored if auto-focus is not supported on the device (see [checkIsSupported]).
         *
         * @param value Enabled if auto-focus should be enabled; disabled indicates that auto-focus
         * should be locked to its current focus.
         */
        set(value) {
            currentSetting = value
        }

    /** Auto-focus is supported if the camera can focus (e.g. lens is not fixed).  */
    override fun checkIsSupported(): Boolean {
        // The !! throws if the characteristics lack the available AF modes.
        val modes = mChars[CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES]!!
        val minFocus = mChars[CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE]

        // Check if the lens is not fixed (minimum focus distance is 0) or if there is no focuser.
        return ((minFocus != null && minFocus != 0f) && modes.size > 0) && (modes.size != 1 ||
                modes[0] != CaptureRequest.CONTROL_AF_MODE_OFF)
    }

    override fun updateBuilder(requestBuilder: CaptureRequest.Builder) {
        // Support is rechecked on every build. When unsupported, CONTROL_AF_MODE is left as the
        // builder already had it.
        if (!checkIsSupported()) {
            Log.i("PoseCamera", "[AutoFocus] not support")
            return
        }
        if (currentSetting) {
            requestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            )
            Log.i("PoseCamera", "[AutoFocus] auto focus picture mode")
        } else {
            // In AUTO mode the lens holds its focus until an AF trigger, unlike continuous video.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            Log.i("PoseCamera", "[AutoFocus] auto focus locked")
        }
    }

    override val debugName: String
        get() = "AutoFocusFeature"
}
