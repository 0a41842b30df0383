/*
 * Wraps the Android Bluetooth adapter to switch it on or off and to run at most one LE scan at a
 * time. startScan stops any earlier scan, hands the caller's BleScanCallback the activity and this
 * manager, builds filters and settings from an options map, starts scanning and can arm a timeout
 * thread. The scanning flag, the current callback and a session counter are shared by startScan,
 * stopScan, scanFailed and the timeout, and bumping the counter is how a stop or failure disarms a
 * pending timeout. The callback moves results onto the UI thread and turns each into a BleProfile.
 */
package com.beldavel.plugin.ble

import android.Manifest
import android.app.Activity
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

class BleManager(val activity: Activity) {

    /**
     * One discovered device; uuid holds the device's hardware address, not a service UUID.
     */
    data class BleProfile(
        val uuid: String,
        val name: String,
        val rssi: Int,
        val result: ScanResult,
    )
    object ParcelUuidHelper {
        private const val UUID_BASE = "0000XXXX-0000-1000-8000-00805F9B34FB"
        // 16-bit short UUIDs are expanded onto the Bluetooth base UUID
        fun fromString(uuid: String): ParcelUuid {
            // A four-character value such as "FFE0" becomes
            // "0000FFE0-0000-1000-8000-00805F9B34FB"; any other length is parsed as a full UUID,
            // and malformed text makes ParcelUuid.fromString throw.
            return ParcelUuid.fromString(
                if (uuid.length == 4) {
                    UUID_BASE.replace("XXXX", uuid)
                } else {
                    uuid
                }
            )
        }
    }

    /**
     * Subclasses get one onDiscovered(profile) per result on the UI thread and onStopScan when
     * stopScan or the timeout ends a scan; activity must be set, as startScan does, before results
     * arrive, because the handlers dereference it with !!.
     */
    abstract class BleScanCallback: ScanCallback() {
        var activity: Activity? = null
        var manager: BleManager? = null
        open fun onDiscovered(profile: BleProfile) {}
        open fun onStopScan() {}
        private fun onDiscovered(results: List<ScanResult>) {
            for (result in results) {
                // With a scan record the name is its advertised name or "Unknown"; only a missing
                // record falls back to the device name, which needs BLUETOOTH_CONNECT, or else to
                // the result's text form.
                val name = result.scanRecord?.let { it.deviceName ?: "Unknown" }
                    ?: if (ActivityCompat.checkSelfPermission(activity!!.applicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        result.device.name
                    } else {
                        result.toString()
                    }
                val uuid = result.device.address
                val rssi = result.rssi;
                onDiscovered(BleProfile(uuid, name, rssi, result))
            }
        }

        // A failed scan is over; subclasses call this first so the manager no longer holds it.
        override fun onScanFailed(errorCode: Int) {
            manager?.scanFailed(this)
        }

        final override fun onScanResult(callbackType: Int, result: ScanResult) {
            activity!!.runOnUiThread{
                onDiscovered(listOf(result))
            }
        }

        final override fun onBatchScanResults(results: MutableList<ScanResult>) {
            if (results.isEmpty()) return
            activity!!.runOnUiThread{
                onDiscovered(results)
            }
        }
    }

    companion object {
        const val TAG = "BleManager"
    }

    private var mScanCallback: BleScanCallback? = null
    private val context = activity.applicationContext
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter = manager.adapter
    private val scanning = AtomicBoolean()
    private val scanSessionId = AtomicInteger()

    val isEnabled get() = adapter.isEnabled
    val isScanning get() = scanning.get()

    /**
     * Reports true at once when already on; otherwise passes on adapter.enable(), which tells
     * whether the request was started, not that the adapter is already on.
     */
    fun enable(callback: (Boolean) -> Unit) {
        if (adapter.isEnabled) {
            callback(true)
            return
        }
        callback(adapter.enable())
    }

    fun disable(callback: (Boolean) -> Unit) {
        if (!adapter.isEnabled) {
            callback(true)
            return
        }
        callback(adapter.disable())
    }

    /**
     * The UUIDs, the exact name and the exact MAC each add a separate filter, and Android reports
     * a device that matches any one of them; an empty list scans unfiltered.
     */
    private fun buildScanFilters(
        serviceUUIDs: List<String>,
        options: Map<String, Any>,
    ): List<ScanFilter> {
        val filters = mutableListOf<ScanFilter>()
        if (serviceUUIDs.isNotEmpty()) {
            serviceUUIDs.forEach {
                val uuid = ParcelUuidHelper.fromString(it)
                val filter = ScanFilter.Builder()
                    .setServiceUuid(uuid)
                    .build()
                filters.add(filter)
                Log.d(TAG, "Filter on service uuid: $uuid")
            }
        }
        if (options.containsKey("exactAdvertisingName")) {
            val name = options["exactAdvertisingName"] as String
            val filter = ScanFilter.Builder()
                .setDeviceName(name)
                .build()
            filters.add(filter)
            Log.d(TAG, "Filter on advertising name: $name")
        }
        if (options.containsKey("exactAdvertisingMac")) {
            val mac = options["exactAdvertisingMac"] as String
            val filter = ScanFilter.Builder()
                .setDeviceAddress(mac)
                .build()
            filters.add(filter)
            Log.d(TAG, "Filter on advertising mac: $mac")
        }
        return filters
    }

    private fun buildScanSettings(
        options: Map<String, Any>,
    ): ScanSettings {
        val builder = ScanSettings.Builder()
        // Only keys present in options change the builder, and the rest keep Android's defaults; a
        // value of the wrong type throws ClassCastException.
        if (options.containsKey("scanMode")) {
            builder.setScanMode(options["scanMode"] as Int)
        }
        if (options.containsKey("reportDelay")) {
            // Taken as Number because Flutter's codec delivers an integer as Int or Long depending
            // on its size.
            builder.setReportDelay((options["reportDelay"] as Number).toLong())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (options.containsKey("legacy")) {
                builder.setLegacy(options["legacy"] as Boolean)
            }
            if (options.containsKey("phy")) {
                val phy = options["phy"] as Int
                // A requested PHY the adapter lacks is skipped without error, as is any other PHY
                // value.
                if (phy == BluetoothDevice.PHY_LE_CODED && adapter.isLeCodedPhySupported) {
                    builder.setPhy(phy)
                }
                if (phy == BluetoothDevice.PHY_LE_2M && adapter.isLe2MPhySupported) {
                    builder.setPhy(phy)
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (options.containsKey("numberOfMatches")) {
                builder.setNumOfMatches(options["numberOfMatches"] as Int)
            }
            if (options.containsKey("matchMode")) {
                builder.setMatchMode(options["matchMode"] as Int)
            }
            if (options.containsKey("callbackType")) {
                builder.setCallbackType(options["callbackType"] as Int)
            }
        }
        return builder.build()
    }

    fun startScan(
        serviceUUIDs: List<String>,
        options: Map<String, Any>,
        scanCallback: BleScanCallback,
    ) {
        // Stopping first keeps a single active callback and disarms any timeout from the previous
        // session.
        stopScan()
        scanCallback.activity = activity
        scanCallback.manager = this
        mScanCallback = scanCallback
        val filters = buildScanFilters(serviceUUIDs, options)
        val settings = this.buildScanSettings(options)
        adapter.bluetoothLeScanner.startScan(
            filters,
            settings,
            mScanCallback,
        )
        scanning.set(true)
        // Defaults to 180 seconds; zero or less disables the timeout, while 30 makes the thread
        // sleep 30000 ms.
        val discoverSeconds = options["discoverSeconds"] as Int? ?: 180
        if (discoverSeconds > 0) {
            val sessionId = scanSessionId.incrementAndGet()
            // Stop the scan after the timeout unless a newer scan session has started
            Thread {
                Thread.sleep(discoverSeconds * 1000L)
                activity.runOnUiThread{
                    // The counter is read after the sleep, so any stop or new scan in between
                    // makes this a no-op: session 4 is armed, stopScan bumps it to 5, a new timed
                    // scan to 6, and 6 != 4.
                    if (scanSessionId.get() == sessionId) {
                        adapter.bluetoothLeScanner?.stopScan(mScanCallback)
                        scanning.set(false)
                        mScanCallback?.onStopScan()
                    }
                }
            }.start()
        }
    }

    private fun scanFailed(callback: BleScanCallback) {
        // Identity check so a late failure from an older callback cannot clear a newer scan.
        if (mScanCallback == callback) {
            // As stopScan, but the failure was the callback's answer, so no onStopScan follows.
            scanSessionId.incrementAndGet()
            scanning.set(false)
            mScanCallback = null
        }
    }

    fun stopScan() {
        if (scanning.get()) {
            // Invalidates any pending timeout so it cannot stop a later scan. The scanner is null
            // while the adapter is off.
            scanSessionId.incrementAndGet()
            adapter.bluetoothLeScanner?.stopScan(mScanCallback)
            scanning.set(false)
            mScanCallback?.onStopScan()
        }
        // Cleared even when not scanning, which drops a callback left behind after a timeout ended
        // its scan.
        mScanCallback = null
    }
}
