/*
 * Forwards camera, pose-detection and device events from native code to Dart over two method
 * channels: one per camera, named with the camera id, and one device channel that every instance
 * shares. Each public send method packs its data into a string-keyed map. The map is either built
 * inline or taken from an event model's toJson, and then goes to the private send or sendDevice.
 * Those post the channel call onto the supplied handler instead of invoking it directly. The
 * finish and error helpers post replies to pending MethodChannel results the same way, so every
 * outgoing message and reply runs on the handler's thread.
 */
package com.beldavel.plugins.pose

import android.os.Handler

import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.plugins.pose.model.BhPersonEvent
import com.beldavel.plugins.pose.model.BhfTrackEvent
import com.beldavel.plugins.pose.model.BpTrackEvent
import com.beldavel.plugins.pose.model.FaceEvent
import com.beldavel.plugins.pose.model.FootballEvent
import com.beldavel.plugins.pose.model.MedballEvent
import com.beldavel.plugins.pose.model.MultiPoseEvent
import com.beldavel.plugins.pose.model.PersonEvent
import com.beldavel.plugins.pose.model.SarEvent
import com.beldavel.plugins.pose.model.VolleyballEvent

import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter method channels and results must be used on the platform main thread, so callers may be
 * on any thread only because everything here goes through handler.post.
 */
class DartMessenger(messenger: BinaryMessenger, cameraId: Long, val handler: Handler) {

    /**
     * method is the exact string passed to invokeMethod on the per-camera channel, so the Dart
     * side dispatches on these values. ERROR shares the name "error" with DeviceEventType.ERROR
     * but travels on a different channel.
     */
    enum class CameraEventType(val method: String) {
        ERROR("error"),
        CLOSING("camera_closing"),
        INITIALIZED("initialized"),
        POSE("pose"),
        POSE17("pose17"),
        FACE("face"),
        PERSON("person"),
        FHB_PERSON("fhb-person"),
        BF_PERSON("bf-person"),
        BHF_TRACK("bhf-track"),      // 追踪状态事件
        BP_TRACK("bp-track"),        // 追踪状态事件
        MULTI_POSE("multi-pose"),    // 多人姿态事件
        MEDBALL("medball"),
        VOLLEYBALL("volleyball"),
        SAR("sar"),
        FOOTBALL("football");
    }

    /**
     * Method names for the shared device channel, which is not tied to any camera id.
     */
    enum class DeviceEventType(val method: String) {
        ORIENTATION_CHANGED("orientation_changed"),
        PROGRESS("progress"),
        ERROR("error")
    }

    /**
     * The name embeds cameraId, so each camera gets its own channel and its events reach only
     * listeners registered for that id.
     */
    val channel: MethodChannel = MethodChannel(
        messenger,
        "plugins.beldavel.com/pose/camera$cameraId",
    )

    /**
     * The name is fixed, so every DartMessenger builds a channel on the same name and device
     * events from any instance reach the same Dart handler.
     */
    val deviceChannel: MethodChannel = MethodChannel(
        messenger,
        "plugins.beldavel.com/pose/device",
    )

    /**
     * Reports that the device orientation has changed.
     *
     * @param orientation New device orientation.
     */
    fun sendDeviceOrientationChangeEvent(orientation: DeviceOrientation) {
        // The orientation travels under the key "orientation" in whatever form
        // CameraUtils.serializeDeviceOrientation produces.
        sendDevice(
            DeviceEventType.ORIENTATION_CHANGED,
            mapOf(
                "orientation" to CameraUtils.serializeDeviceOrientation(orientation)
            )
        )
    }

    /**
     * Reports that the device camera was initialized.
     */
    fun sendCameraInitializedEvent(aspectRatio: Double, hasFlashUnit: Boolean, sensorOrientation: Int,
                                   naturalOrientation: DeviceOrientation, deviceOrientation: DeviceOrientation,
                                   facing: Int, width: Int, height: Int) {
        // width, height and aspectRatio are forwarded as given, and none is derived from the
        // others here.
        send(
            CameraEventType.INITIALIZED,
            mapOf(
                "aspectRatio" to aspectRatio,
                "hasFlashUnit" to hasFlashUnit,
                "sensorOrientation" to sensorOrientation,
                "naturalOrientation" to CameraUtils.serializeDeviceOrientation(naturalOrientation),
                "deviceOrientation" to CameraUtils.serializeDeviceOrientation(deviceOrientation),
                "facing" to facing,
                "width" to width,
                "height" to height,
            )
        )
    }

    /**
     * Reports that the device camera is closing.
     */
    fun sendCameraClosingEvent() {
        // Goes through the one-argument overload, so Dart receives an empty map rather than null
        // arguments.
        send(CameraEventType.CLOSING)
    }

    /**
     * Reports that an error occured on the device camera.
     *
     * @param description Message describing the error.
     */
    fun sendCameraErrorEvent(description: String) {
        send(
            CameraEventType.ERROR,
            mapOf("description" to description)
        )
    }

    /**
     * 姿态帧推送：把姿态数据和帧信息转换成 Map 给 Flutter 端。
     */
    fun sendPoseEvent(pose: List<Float>, meta: CvFrameMeta, latency: Long) {
        // pose is sent as the flat list given, and the width, height, rotate and ts fields from
        // meta travel with it so the receiver knows which frame the values belong to. latency is
        // forwarded unchanged.
        send(
            CameraEventType.POSE,
            mapOf(
                "pose" to pose,
                "width" to meta.width,
                "height" to meta.height,
                "rotate" to meta.rotate,
                "ts" to meta.ts,
                "latency" to latency,
            )
        )
    }

    /**
     * Same payload keys as sendPoseEvent; only the method name "pose17" differs, so Dart tells the
     * two formats apart by method.
     */
    fun sendPose17Event(pose: List<Float>, meta: CvFrameMeta, latency: Long) {
        send(
            CameraEventType.POSE17,
            mapOf(
                "pose" to pose,
                "width" to meta.width,
                "height" to meta.height,
                "rotate" to meta.rotate,
                "ts" to meta.ts,
                "latency" to latency,
            )
        )
    }

    /** 人脸事件推送 */
    fun sendFaceEvent(evt: FaceEvent) {
        // The argument map is exactly what evt.toJson returns.
        send(CameraEventType.FACE, evt.toJson())
    }

    /** 人体状态事件推送 */
    fun sendPersonEvent(evt: PersonEvent) {
        send(CameraEventType.PERSON, evt.toJson())
    }

    /**
     * 发送体态事件（method: "fhb-person"）。
     */
    fun sendFhbPersonEvent(evt: BhPersonEvent) {
        // Takes the same event type as sendBfPersonEvent; only the method name separates the two
        // streams on the Dart side.
        send(CameraEventType.FHB_PERSON, evt.toJson())
    }

    /**
     * 发送体态事件（method: "bf-person"）。
     */
    fun sendBfPersonEvent(evt: BhPersonEvent) {
        send(CameraEventType.BF_PERSON, evt.toJson())
    }

    /** 追踪状态事件推送 */
    fun sendBhfTrackEvent(evt: BhfTrackEvent) {
        send(CameraEventType.BHF_TRACK, evt.toJson())
    }

    /** 追踪状态事件推送 */
    fun sendBpTrackEvent(evt: BpTrackEvent) {
        send(CameraEventType.BP_TRACK, evt.toJson())
    }

    /** 多人姿态事件推送 */
    fun sendMultiPoseEvent(event: MultiPoseEvent) {
        send(CameraEventType.MULTI_POSE, event.toJson())
    }

    fun sendSarEvent(event: SarEvent) {
        send(CameraEventType.SAR, event.toJson())
    }

    /** MedballEvent 事件推送 */
    fun sendMedballEvent(event: MedballEvent) {
        send(CameraEventType.MEDBALL, event.toJson())
    }

    /** VolleyballEvent 事件推送 */
    fun sendVolleyballEvent(event: VolleyballEvent) {
        send(CameraEventType.VOLLEYBALL, event.toJson())
    }

    /** FootballEvent 事件推送 */
    fun sendFootballEvent(event: FootballEvent) {
        send(CameraEventType.FOOTBALL, event.toJson())
    }

    private fun sendDevice(eventType: DeviceEventType) {
        // An empty HashMap is sent so Dart always gets a map, never null.
        sendDevice(eventType, HashMap())
    }

    private fun sendDevice(eventType: DeviceEventType, args: Map<String, Any?>) {
        // args is captured by the posted lambda and read later on the handler thread, so changes
        // the caller makes to that map after this returns can alter what is sent.
        handler.post { deviceChannel.invokeMethod(eventType.method, args) }
    }

    private fun send(eventType: CameraEventType) {
        send(eventType, HashMap())
    }

    private fun send(eventType: CameraEventType, args: Map<String, Any?>) {
        handler.post { channel.invokeMethod(eventType.method, args) }
    }

    /**
     * A MethodChannel.Result must be answered exactly once, and this posts the success reply onto
     * the handler thread.
     */
    fun finish(result: MethodChannel.Result, payload: Any?) {
        handler.post { result.success(payload) }
    }

    fun error(result: MethodChannel.Result, errorCode: String, errorMessage: String?, errorDetails: Any?) {
        handler.post {
            result.error(errorCode, errorMessage, errorDetails)
        }
    }

    fun error(result: MethodChannel.Result, ex: Throwable, ec: ErrorCode) {
        // The exception's own text is preferred, falling back to the code's desc; for example, an
        // exception with a null message and ec = CAM_002 yields CAM_002's desc.
        val message = ex.message ?: ec.desc
        // A MykException supplies its own code; any other throwable reports ec.name, for example
        // "CAM_002".
        val code = if (ex is MykException) ex.code else ec.name
        handler.post {
            result.error(code, message, null)
        }
    }

    fun error(result: MethodChannel.Result, ec: ErrorCode, message: String? = null) {
        handler.post {
            // The code is the enum constant's name and the message defaults to its desc when null.
            result.error(ec.name, message ?: ec.desc, null)
        }
    }
}
