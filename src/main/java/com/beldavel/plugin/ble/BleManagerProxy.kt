/*
 * Connects a Flutter method channel to a BleManager. Calls from Dart query or toggle the adapter,
 * start and stop scans, and create or dispose BleVisitor instances keyed by bleId. Plain scans
 * push discovered, scanFailed and stopScan events back through send, which posts invokeMethod onto
 * the main looper. A lookFor scan instead holds its pending result and answers once, when the scan
 * stops or fails, with the strongest filtered device or null. Both scan calls are rejected with
 * DUPLICATE_SCANNING while the manager reports that it is already scanning.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BleManagerProxy(private val activity: Activity, private val messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler, LifecycleObserver {

    companion object {
        const val TAG = "BleManager"
    }

    private val channel = MethodChannel(messenger, "plugins.beldavel.com/ble_manager")
    private val handler = Handler(Looper.getMainLooper())
    private val manager = BleManager(activity)
    /**
     * Holds one BleVisitor per bleId, so each bleId has at most one entry in this map.
     */
    private val visitors = mutableMapOf<String, BleVisitor>()

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isEnabled" -> {
                result.success(manager.isEnabled)
            }
            "isScanning" -> {
                result.success(manager.isScanning)
            }
            "enable" -> {
                // The reply is sent from BleManager's callback with whatever value it passes, not
                // when this branch returns.
                manager.enable {
                    result.success(it)
                }
            }
            "disable" -> {
                manager.disable {
                    result.success(it)
                }
            }
            "startScan" -> {
                if (manager.isScanning) {
                    result.error("DUPLICATE_SCANNING", null, null)
                } else {
                    val serviceUUIDs = call.argument<List<String>>("serviceUUIDs")
                        ?: listOf()
                    val options = call.argument<Map<String, Any>>("options")
                        ?: mapOf()
                    // Every plain scan shares the single scanCallback object, so results reach
                    // Dart as channel events, and this call returns null straight away.
                    manager.startScan(serviceUUIDs, options, scanCallback)
                    result.success(null)
                }
            }
            "lookFor" -> {
                if (manager.isScanning) {
                    result.error("DUPLICATE_SCANNING", null, null)
                } else {
                    // If arguments are absent, the defaults are an RSSI floor of -100 and a 30
                    // second scan window.
                    val rssi = call.argument<Int>("rssi") ?: -100
                    val prefixes = call.argument<List<String>>("prefixes") ?: listOf()
                    val excludeMacs = call.argument<List<String>>("excludeMacs") ?: listOf()
                    val waitingSeconds = call.argument<Int>("waitingSeconds") ?: 30
                    val serviceUUIDs = call.argument<List<String>>("serviceUUIDs")
                        ?: listOf()
                    val options = (call.argument<Map<String, Any>>("options")
                        ?: mapOf()).toMutableMap()
                    // The options map is copied before this write, so waitingSeconds overrides any
                    // discoverSeconds the caller passed without changing the caller's map.
                    options["discoverSeconds"] = waitingSeconds
                    // The result is answered by the callback once the scan stops or fails
                    val callback =
                        LookForBleScanCallback(rssi, prefixes, excludeMacs, result)
                    manager.startScan(serviceUUIDs, options, callback)
                }
            }
            "stopScan" -> {
                manager.stopScan()
                result.success(null)
            }
            "initialVisitor" -> {
                // Both bleId and config must be present, because the !! operator throws a
                // NullPointerException when either is missing.
                val bleId = call.argument<String>("bleId")!!
                val options = call.argument<Map<String, Any>>("config")!!
                // Calling this again with the same bleId does nothing, and the visitor keeps the
                // config it was first created with.
                if (visitors[bleId] == null) {
                    visitors[bleId] =
                        BleVisitor.new(
                            bleId,
                            options,
                            activity,
                            messenger
                        )
                }
                result.success(null)
            }
            "disposeVisitor" -> {
                val bleId = call.argument<String>("bleId")!!
                Log.i(TAG, "Dispose Visitor $bleId")
                // remove returns null for an unknown bleId, so disposing an id that was never
                // created still succeeds.
                val visitor = visitors.remove(bleId)
                visitor?.dispose()
                visitors.remove(bleId)
                result.success(null)
            }

            "androidVersionCode" -> {
                result.success(Build.VERSION.SDK_INT)
            }
        }
    }

    private fun send(method: String, arguments: Any? = null) {
        // Scan callbacks may not arrive on the main thread, but Flutter channels must be invoked
        // on the platform thread, so each call is posted to the main looper.
        handler.post { channel.invokeMethod(method, arguments) }
    }

    private val scanCallback = object : BleManager.BleScanCallback() {
        override fun onDiscovered(profile: BleManager.BleProfile) {
            // The data field holds the scan record bytes converted by toHexString, or an empty
            // string when the result has no scan record.
            send(
                "discovered", mapOf(
                    "uuid" to profile.uuid,
                    "name" to profile.name,
                    "rssi" to profile.rssi,
                    "data" to (profile.result.scanRecord?.bytes?.toHexString(" ") ?: "")
                )
            )
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            send("scanFailed", errorCode)
        }

        override fun onStopScan() {
            send("stopScan")
        }
    }

    fun dispose() {
    }

    /**
     * Collects devices that pass the filters during one scan, then completes the stored result
     * exactly once, from either onStopScan or onScanFailed.
     */
    private class LookForBleScanCallback(
        private val rssi: Int,
        private val prefixes: List<String>,
        private val excludeMacs: List<String>,
        private val result: MethodChannel.Result,
    ) : BleManager.BleScanCallback() {
        private val candidates = mutableMapOf<String, BleManager.BleProfile>()

        override fun onDiscovered(profile: BleManager.BleProfile) {
            Log.d(TAG, "discovered ${profile.name}, uuid = ${profile.uuid}, rssi = ${profile.rssi}")
            // For example, with a floor of -80, a device at -85 is dropped and one at -70 is kept.
            if (profile.rssi < rssi) {
                return
            }
            // A name must start with at least one prefix, so an empty prefixes list rejects every
            // device.
            if (prefixes.firstOrNull { profile.name.startsWith(it) } == null) {
                return
            }
            // The exclusion list is matched against uuid, the same key used for candidates.
            if (excludeMacs.contains(profile.uuid)) {
                return
            }
            // Keying by uuid means repeated sightings of one device replace its earlier profile
            // with the latest RSSI.
            candidates[profile.uuid] = profile
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            result.error(errorCode.toString(), null, null)
        }

        override fun onStopScan() {
            // For example, if candidates are at -60 and -75, maxBy selects the -60 device.
            if (candidates.isNotEmpty()) {
                for (v in candidates.values) {
                    println("Candidate: ${v.rssi}, ${v.uuid}, ${v.name}")
                }
                // Pick the candidate with the strongest signal
                val best = candidates.values.maxBy { it.rssi }
                result.success(
                    mapOf(
                        "uuid" to best.uuid,
                        "name" to best.name,
                        "rssi" to best.rssi,
                        "data" to (best.result.scanRecord?.bytes?.toHexString(" ") ?: "")
                    )
                )
            } else {
                // A null reply means no device passed the filters before the scan stopped.
                result.success(null)
            }
        }

    }
}
