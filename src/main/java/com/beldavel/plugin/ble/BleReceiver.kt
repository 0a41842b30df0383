/*
 * Wraps the platform Bluetooth adapter to switch the radio on or off and to run timed BLE scans.
 * startScan first ends any running scan, then turns service UUID strings and an options map into
 * scan filters and settings, and starts the platform scanner. Unless discoverSeconds is zero or
 * less, it also starts a timer thread that later ends the scan. Results reach a BleScanCallback
 * subclass, which moves to the UI thread and hands each result on as a BleProfile. The scanning
 * flag and a session counter are shared by stopScan and the timer so that a timer from an earlier
 * scan cannot stop a later one.
 */
package com.beldavel.plugin.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.ActivityCompat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class BleReceiver(val activity: Activity) {
    companion object {
        const val TAG = "BleReceiver"
    }

    private val context: Context = activity.applicationContext

    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter = manager.adapter

    private val scanning = AtomicBoolean()
    /**
     * Increased by each timed start and each stop; a timer acts only if the value it captured is
     * still current.
     */
    private val scanSessionId = AtomicInteger()
    private var mScanCallback: BleScanCallback? = null

    object ParcelUuidHelper {
        private const val UUID_BASE = "0000XXXX-0000-1000-8000-00805F9B34FB"

        fun fromString(uuid: String): ParcelUuid {
            // A four-character id is put into the base UUID, so "180D" becomes
            // "0000180D-0000-1000-8000-00805F9B34FB"; any other length must already be a full UUID
            // string.
            return ParcelUuid.fromString(if (uuid.length == 4) UUID_BASE.replace("XXXX", uuid) else uuid)
        }
    }

    val isEnabled: Boolean
        get() = adapter.isEnabled

    val isScanning: Boolean
        get() = scanning.get()

    /**
     * uuid carries the device's hardware address (see onDiscovered), not a service UUID.
     */
    data class BleProfile(val uuid: String, val name: String, val rssi: Int, val result: ScanResult)

    abstract class BleScanCallback : ScanCallback() {
        var activity: Activity? = null

        open fun onStopScan() {}

        open fun onDiscovered(profile: BleProfile) {}

        // The name comes from the scan record, with "Unknown" when the record has no name. Without
        // a record it is the device name if BLUETOOTH_CONNECT is granted, and otherwise the
        // result's text form; activity must have been set by startScan or the !! throws.
        private fun onDiscovered(results: List<ScanResult>) {
            for (result in results) {
                val name = if (result.scanRecord != null) {
                    result.scanRecord!!.deviceName ?: "Unknown"
                } else {
                    if (ActivityCompat.checkSelfPermission(
                            activity!!.applicationContext, Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        result.device.name
                    } else {
                        result.toString()
                    }
                }
                val uuid = result.device.address
                val rssi = result.rssi
                onDiscovered(BleProfile(uuid, name, rssi, result))
            }
        }

        final override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Posting to the UI thread makes subclasses' onDiscovered run there.
            activity!!.runOnUiThread { onDiscovered(listOf(result)) }
        }

        final override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Empty batches are dropped so that no work is posted to the UI thread for them.
            if (results.isNotEmpty()) {
                activity!!.runOnUiThread { onDiscovered(results) }
            }
        }
    }

    fun enable(callback: ((result: Boolean) -> Unit)) {
        if (adapter.isEnabled) {
            callback(true)
            return
        }
        // Already enabled reports true without calling enable; otherwise the callback gets the
        // adapter's own return value.
        callback(adapter.enable())
    }

    fun disable(callback: ((result: Boolean) -> Unit)) {
        if (!adapter.isEnabled) {
            callback(true)
            return
        }
        callback(adapter.disable())
    }

    private fun buildScanFilters(
        serviceUUIDs: List<String>, options: Map<String, Any>
    ): MutableList<ScanFilter> {
        val filters = mutableListOf<ScanFilter>()
        // Every filter is added separately, and the platform reports a result when any one of them
        // matches, so UUIDs, name and MAC act as alternatives; an empty list scans unfiltered.
        if (serviceUUIDs.isNotEmpty()) {
            for (uuid in serviceUUIDs) {
                val serviceUuid = ParcelUuidHelper.fromString(uuid)
                val filter = ScanFilter.Builder().setServiceUuid(serviceUuid).build()
                filters += filter
                Log.d(TAG, "Filter on service uuid: $serviceUuid")
            }
        }

        if (options.containsKey("exactAdvertisingName")) {
            // A value that is not a String throws ClassCastException here; the same holds for the
            // other casts on options.
            val name = options["exactAdvertisingName"] as String
            val filter = ScanFilter.Builder().setDeviceName(name).build()
            filters += filter
            Log.d(TAG, "Filter on advertising name: $name")
        }

        if (options.containsKey("exactAdvertisingMac")) {
            val mac = options["exactAdvertisingMac"] as String
            val filter = ScanFilter.Builder().setDeviceAddress(mac).build()
            filters += filter
            Log.d(TAG, "Filter on advertising mac: $mac")
        }

        return filters
    }

    private fun buildScanSettings(options: Map<String, Any>): ScanSettings {
        val scanSettingsBuilder = ScanSettings.Builder()

        if (options.containsKey("scanMode")) scanSettingsBuilder.setScanMode(options["scanMode"] as Int)
        // Read as Number so Int or Long both work; a non-zero delay sends results through
        // onBatchScanResults.
        if (options.containsKey("reportDelay")) scanSettingsBuilder.setReportDelay((options["reportDelay"] as Number).toLong())

        // default require sdk26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (options.containsKey("legacy")) scanSettingsBuilder.setLegacy(options["legacy"] as Boolean)
            if (options.containsKey("phy")) {
                val phy = options["phy"] as Int
                // A PHY the adapter does not support, or any other value, leaves the builder's
                // default in place.
                if (phy == BluetoothDevice.PHY_LE_CODED && adapter.isLeCodedPhySupported) {
                    scanSettingsBuilder.setPhy(BluetoothDevice.PHY_LE_CODED)
                }
                if (phy == BluetoothDevice.PHY_LE_2M && adapter.isLe2MPhySupported) {
                    scanSettingsBuilder.setPhy(BluetoothDevice.PHY_LE_2M)
                }
            }
        }

        // default require sdk23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (options.containsKey("numberOfMatches")) scanSettingsBuilder.setNumOfMatches(options["numberOfMatches"] as Int)
            if (options.containsKey("matchMode")) scanSettingsBuilder.setMatchMode(options["matchMode"] as Int)
            if (options.containsKey("callbackType")) scanSettingsBuilder.setCallbackType(options["callbackType"] as Int)
        }
        return scanSettingsBuilder.build()
    }

    fun startScan(
        serviceUUIDs: List<String>, options: Map<String, Any>, scanCallback: BleScanCallback
    ) {
        // Ends the previous scan, fires its onStopScan and moves the session counter on, so the
        // old timer does nothing.
        stopScan()

        scanCallback.activity = activity
        mScanCallback = scanCallback
        val filters = buildScanFilters(serviceUUIDs, options)
        val settings = buildScanSettings(options)

        adapter.bluetoothLeScanner.startScan(filters, settings, mScanCallback)
        scanning.set(true)

        // With no entry the scan lasts 180 seconds; for example, 30 sleeps 30000 ms.
        val discoverSeconds = (options["discoverSeconds"] ?: 180) as Int
        if (discoverSeconds > 0) {
            // Example: scan A captures 1, stopScan raises the counter to 2, and scan B captures 3;
            // when A's timer wakes, 1 is not 3, so B keeps running.
            val sessionId = scanSessionId.incrementAndGet()
            val sessionThread = Thread {
                Thread.sleep(discoverSeconds * 1000L)
                activity.runOnUiThread {
                    // The scanner is null while the adapter is off; the scan ends all the same.
                    if (scanSessionId.get() == sessionId) {
                        adapter.bluetoothLeScanner?.stopScan(mScanCallback)
                        scanning.set(false)
                        mScanCallback?.onStopScan()
                    }
                }
            }
            sessionThread.start()
        }
    }

    fun stopScan() {
        if (scanning.get()) {
            // Moving the counter on disarms any pending timer for this scan.
            scanSessionId.incrementAndGet()
            adapter.bluetoothLeScanner?.stopScan(mScanCallback)
            scanning.set(false)
            mScanCallback?.onStopScan()
        }
        // Cleared even when no scan was running.
        mScanCallback = null
    }
}
