/*
 * Follows the activity's UI orientation, reports changes to Dart through DartMessenger, and
 * computes the rotation to apply to camera frames. start registers a receiver for
 * configuration-change broadcasts and fires it once immediately. Each callback reads the current
 * UI orientation and sends it only when it differs from lastOrientation. stop unregisters the
 * receiver, and either call does nothing if the other did not come first. The natural orientation
 * and a corrected sensor orientation are fixed at construction, and getDisplayRotation combines
 * that sensor value with the current display rotation.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.WindowManager

import com.beldavel.plugins.pose.utils.SystemInfo

import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation

/**
 * Support class to help determine the media orientation based on the orientation of the device.
 */
class DeviceOrientationManager(val activity: Activity, val messenger: DartMessenger,
                               val isFrontFacing: Boolean = false, val sensorOrientation: Int = 0) {

    /**
     * Non-null only while listening; start and stop test it so repeated calls have no effect.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Computed once, during construction, from the configuration and rotation at that moment. It
     * must stay declared above the init block, which reads it.
     */
    val mNaturalOrientation = getNaturalOrientation()
    val mActualSensorOrientation: Int
    /**
     * Null until the first callback, so the first check after construction always sends an event.
     */
    var lastOrientation: DeviceOrientation? = null

    init {
        var actualSensorOrientation = sensorOrientation
        // RK3588 front cameras in natural portrait report a sensor orientation off by 180 degrees
        if (SystemInfo.isRk3588() && mNaturalOrientation == DeviceOrientation.PORTRAIT_UP && isFrontFacing && sensorOrientation == 90) {
            actualSensorOrientation = 180 + sensorOrientation
            actualSensorOrientation %= 360
        }
        mActualSensorOrientation = actualSensorOrientation
    }

    companion object {
        /**
         * Shared by all instances, and it limits the receiver to configuration-change broadcasts.
         */
        private val orientationIntentFilter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
    }

    /**
     * Starts listening to the device's sensors or UI for orientation updates.
     *
     * <p>When orientation information is updated the [DartMessenger] instance provided with the
     * constructor is notified with the updates.
     */
    fun start() {
        if (broadcastReceiver != null) {
            return
        }
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                handleUIOrientationChange()
            }
        }
        activity.registerReceiver(broadcastReceiver, orientationIntentFilter)
        // Calls the receiver directly with a null intent so the current orientation is sent right
        // away instead of after the first configuration change.
        broadcastReceiver!!.onReceive(activity, null)
    }

    /**
     * Stops listening for orientation updates.
     */
    fun stop() {
        if (broadcastReceiver == null) {
            return
        }
        activity.unregisterReceiver(broadcastReceiver)
        // Cleared so a later start registers afresh. lastOrientation is kept, so restarting in an
        // unchanged orientation sends nothing.
        broadcastReceiver = null
    }

    private fun handleUIOrientationChange() {
        val orientation = getUIOrientation()
        handleOrientationChange(orientation, lastOrientation, messenger)
        lastOrientation = orientation
    }

    private fun handleOrientationChange(
            newOrientation: DeviceOrientation,
            previousOrientation: DeviceOrientation?,
            messenger: DartMessenger
    ) {
        if (newOrientation != previousOrientation) {
            messenger.sendDeviceOrientationChangeEvent(newOrientation)
        }
    }

    fun getUIOrientation(): DeviceOrientation {

        val display = getDisplay()
        // A null display is treated as rotation 0.
        val displayRotation = display?.rotation ?: Surface.ROTATION_0

        val orientation = activity.resources.configuration.orientation

        // Portrait at rotation 0 or 90 counts as upright; any other rotation is reported as
        // PORTRAIT_DOWN.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                val isNaturalOrientation = (displayRotation == Surface.ROTATION_0
                        || displayRotation == Surface.ROTATION_90)

                return if (isNaturalOrientation) DeviceOrientation.PORTRAIT_UP else DeviceOrientation.PORTRAIT_DOWN
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                // In landscape, rotation 0 or 90 gives LANDSCAPE_LEFT, and 180 or 270 gives
                // LANDSCAPE_RIGHT.
                val isNaturalOrientation = (displayRotation == Surface.ROTATION_0
                        || displayRotation == Surface.ROTATION_90)

                return if (isNaturalOrientation) DeviceOrientation.LANDSCAPE_LEFT else DeviceOrientation.LANDSCAPE_RIGHT
            }
            // Other values, such as the deprecated ORIENTATION_SQUARE, fall back to portrait.
            else -> {
                return DeviceOrientation.PORTRAIT_UP
            }
        }
    }

    /**
     * The device counts as naturally portrait when portrait pairs with rotation 0 or 180, or
     * landscape pairs with 90 or 270. For example, landscape at ROTATION_90 gives PORTRAIT_UP.
     */
    fun getNaturalOrientation(): DeviceOrientation {
        val display = getDisplay()
        val displayRotation = display?.rotation ?: Surface.ROTATION_0
        val orientation = activity.resources.configuration.orientation

        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                return if (displayRotation == Surface.ROTATION_0
                        || displayRotation == Surface.ROTATION_180) DeviceOrientation.PORTRAIT_UP else DeviceOrientation.LANDSCAPE_LEFT
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                return if (displayRotation == Surface.ROTATION_0
                        || displayRotation == Surface.ROTATION_180) DeviceOrientation.LANDSCAPE_LEFT else DeviceOrientation.PORTRAIT_UP
            }
            // Other values, such as the deprecated ORIENTATION_SQUARE, fall back to portrait.
            else -> {
                return DeviceOrientation.PORTRAIT_UP
            }
        }
    }

    /**
     * The result is the display rotation in degrees combined with mActualSensorOrientation, added
     * for front cameras and subtracted for back cameras, and kept within 0 to 359.
     */
    fun getDisplayRotation(): Int {
        var rot = 0
        val display = getDisplay()
        val displayRotation = display?.rotation ?: Surface.ROTATION_0
        when(displayRotation) {
            Surface.ROTATION_0 -> rot = 0
            Surface.ROTATION_90 -> rot = 90
            Surface.ROTATION_180 -> rot = 180
            Surface.ROTATION_270 -> rot = 270
        }
        if (isFrontFacing) {
            // For example, sensor 270 and display 90 give (270 + 90) % 360 = 0.
            rot = (mActualSensorOrientation + rot) % 360
        } else {
            // Adding 360 keeps the operand non-negative before the modulo; for example, sensor 90
            // and display 270 give (90 - 270 + 360) % 360 = 180.
            rot = (mActualSensorOrientation - rot + 360) % 360
        }
        return rot
    }

    /**
     * On API 30 and above the activity's own display is used, and on older versions the deprecated
     * default display of the window manager.
     */
    fun getDisplay(): Display? {
        var display: Display?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.display
        } else {
            @Suppress("DEPRECATION")
            display = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
        return display
    }
}
