package com.beldavel.plugins.pose.feature

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest

/**
 * Abstract class that all Flutter implemented `CameraFeature`'s will extend and use
 * throughout the lifetime of an active camera.
 *
 * @param T Data type that specifies how a feature's settings are expressed.
 */
abstract class CameraFeature<T>(val mChars: CameraCharacteristics) {
    /** Gets the human-readable name used in Debug/Log output.  */
    abstract val debugName: String

    /** Gets the current set value for this camera feature.  */
    /** Sets the desired value for this camera feature.  */
    abstract var value: T

    /**
     * Reports whether or not the this feature is supported with the currently configured
     * plugin/camera.
     *
     * @return True if the feature is supported, false if the feature is unsupported.
     */
    abstract fun checkIsSupported(): Boolean

    /**
     * Update the request builder with the latest camera feature configuration setting.
     *
     * @param requestBuilder
     * Builder instance that is used to configure the features of a device.
     */
    abstract fun updateBuilder(requestBuilder: CaptureRequest.Builder)
}
