/*
 * Requests camera and audio runtime permissions for a Flutter plugin and reports the outcome
 * through a callback that takes an error code and a description. requestPermissions first
 * registers a listener with the given registry and then asks the system. A shared ongoing flag
 * rejects a second request until that listener reports back. The listener filters results by its
 * request code and handles only the first match. It turns the grant array into either a
 * cameraPermission error or a null/null success.
 */
package com.beldavel.plugins.pose

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.plugin.common.PluginRegistry

class CameraPermissions {
    /**
     * Set while a request awaits its result, and cleared only inside the listener's wrapped
     * callback.
     */
    private var ongoing: Boolean = false

    interface PermissionsRegistry {
        fun addListener(listener: PluginRegistry.RequestPermissionsResultListener)
    }

    fun requestPermissions(activity: Activity, permissionsRegistry: PermissionsRegistry, callback: ResultCallback) {
        if (ongoing) {
            callback.onResult("cameraPermission", "Camera permission request ongoing")
            return
        }

        // Both permissions are requested together if either one is missing.
        if (!hasCameraPermission(activity) || !hasAudioPermission(activity)) {
            // The listener is added before the system request, so it is in place when the result
            // arrives. It wraps the caller's callback so that ongoing is cleared before the caller
            // is told.
            permissionsRegistry.addListener(CameraRequestPermissionsListener(
                object : ResultCallback {
                    override fun onResult(errorCode: String?, errorDescription: String?) {
                        ongoing = false
                        callback.onResult(errorCode, errorDescription)
                    }
                }))
            ongoing = true
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                CAMERA_REQUEST_ID)
        } else {
            // Permissions already exist. Call the callback with success.
            callback.onResult(null, null)
        }
    }

    interface ResultCallback {
        fun onResult(errorCode: String?, errorDescription: String?)
    }

    companion object {
        private const val CAMERA_REQUEST_ID = 3056

        fun hasCameraPermission(activity: Activity): Boolean {
            return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        }

        fun hasAudioPermission(activity: Activity): Boolean {
            return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    class CameraRequestPermissionsListener : PluginRegistry.RequestPermissionsResultListener {
        private val callback: ResultCallback

        // Set after the first handled result so that repeated results are ignored.
        var alreadyCalled: Boolean = false

        constructor(callback: ResultCallback) : super() {
            this.callback = callback
        }

        override fun onRequestPermissionsResult(
            id: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ): Boolean {
            // Returning false leaves results with other request codes, and repeats, to other
            // registered listeners.
            if (alreadyCalled || id != CAMERA_REQUEST_ID) {
                return false
            }

            alreadyCalled = true

            // Index 0 is CAMERA and index 1 is RECORD_AUDIO, matching the order of the request
            // array. An empty array counts as a camera denial.
            if (grantResults.isEmpty() || grantResults.get(0) != PackageManager.PERMISSION_GRANTED) {
                callback.onResult(
                    "cameraPermission",
                    "MediaRecorderCamera permission not granted"
                )
            } else if (grantResults.size <= 1 || grantResults.get(1) == PackageManager.PERMISSION_GRANTED) {
                callback.onResult(null, null)
            } else {
                // RECORD_AUDIO was explicitly denied
                callback.onResult(null, null)
            }
            return true
        }
    }
}
