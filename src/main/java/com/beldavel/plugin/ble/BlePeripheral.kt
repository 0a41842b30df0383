/*
 * Keeps one BLE link to a device named by bleId, which may be a MAC address or an advertised name.
 * connectDevice either opens GATT on a given device or first scans until a match or a timeout.
 * onConnectionStateChange then marks the link up, optionally requests an MTU taken from
 * config.others, and starts service discovery. onServicesDiscovered subscribes to the configured
 * notify characteristic and stores the write characteristic, so writeData has an effect only after
 * that step. Results reach the caller through BlePeripheralDelegate, and failed connection
 * attempts are retried on the same device a limited number of times.
 */
package com.beldavel.plugin.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The class is its own BluetoothGattCallback, so every event for the GATT it opens comes back to
 * the overrides below.
 */
class BlePeripheral(
    private val bleId : String,
    val context : Context,
    private val config: BleVisitor.BleVisitorConfig,
    val delegate : BlePeripheralDelegate
) : BluetoothGattCallback() {
    companion object {
        // Client Characteristic Configuration descriptor
        val CHARACTERISTIC_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        const val TAG = "BlePeripheral"
    }

    /**
     * Set by connectDevice and again by each state callback, and set back to null after a clean
     * disconnect or a failed attempt.
     */
    internal var gatt : BluetoothGatt? = null
    @Volatile
    var isConnected: Boolean = false
        private set

    @Volatile
    var isConnecting: Boolean = false
        internal set
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter = manager.adapter
    /**
     * Connect, disconnect and the post-discovery setup are posted here, so they run one after
     * another on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Exactly one of onSuccess and onFailure runs, because each path must first flip stopSign from
     * false to true.
     */
    private fun searchDevice(
        bleId: String,
        onSuccess: (BluetoothDevice) -> Unit,
        onFailure: () -> Unit,
        timeout: Duration = 15.seconds,
    ) {
        val scanFilterBuilder = ScanFilter.Builder()
        // A string such as "AA:BB:CC:DD:EE:FF" passes checkBluetoothAddress and filters by
        // address; any other string filters by device name.
        if (BluetoothAdapter.checkBluetoothAddress(bleId)) {
            scanFilterBuilder.setDeviceAddress(bleId)
        } else {
            scanFilterBuilder.setDeviceName(bleId)
        }
        val scanFilter = scanFilterBuilder.build()
        val scanFilters = listOf(scanFilter)
        val scanSettings = ScanSettings.Builder().build()
        val stopSign = AtomicBoolean(false)
        val callback = BleScanCallback(bleId, stopSign, onSuccess)

        // The scanner is null while Bluetooth is off, so failure is reported at once and no
        // timeout thread starts.
        if (adapter.bluetoothLeScanner == null) {
            onFailure()
            return
        }
        adapter.bluetoothLeScanner.startScan(scanFilters, scanSettings, callback)
        // The timeout thread sleeps 15000 ms by default, and onFailure then runs on that
        // background thread rather than on the main thread.
        Thread {
            Thread.sleep(timeout.inWholeMilliseconds)
            // If Bluetooth was switched off during the wait, the scanner may be gone; the failure
            // is reported all the same.
            if (!stopSign.getAndSet(true)) {
                adapter.bluetoothLeScanner?.stopScan(callback)
                onFailure()
            }
        }.start()
    }

    /**
     * Counts failed attempts, with no reset anywhere: failures one and two retry, and the third
     * reports onFailToConnect, giving three attempts in all.
     */
    private var tryNum = 0

    private inner class BleScanCallback(
        val bleId: String,
        val stopSign: AtomicBoolean,
        val onResolve: (BluetoothDevice) -> Unit
    ) : ScanCallback() {
        private fun onDiscovered(results: List<ScanResult>) {
            for (result in results) {
                // Once either side has claimed stopSign, further batched results are ignored.
                if (stopSign.get()) {
                    continue
                }
                // Accepts a match on either address or name, whichever field the filter used.
                // The timeout may have set stopSign meanwhile; only the first of the two acts.
                if ((result.device.address == bleId || result.device.name == bleId)
                    && !stopSign.getAndSet(true)) {
                    // The scan is stopped before onResolve, so a connection never starts while
                    // this scan is still running.
                    adapter.bluetoothLeScanner.stopScan(this)
                    onResolve(result.device)
                }
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onDiscovered(listOf(result))
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            onDiscovered(results)
        }

    }

    /**
     * A non-null device skips scanning; the retry path in onConnectionStateChange uses this form
     * with the device from the failed GATT.
     */
    fun connectDevice(device: BluetoothDevice? = null) {
        mainHandler.post {
            if(device != null) {
                Log.i(TAG, "connect device.")
                isConnecting = true
                gatt = device.connectGatt2(context, false, this);
                return@post
            }
            searchDevice(bleId, onSuccess = { device ->
                Log.i(TAG, "connect device.")
                isConnecting = true
                gatt = device.connectGatt2(context, false, this);
            }, onFailure = {
                Log.i(TAG, "not found device.")
                delegate.onFailToConnect(0)
            })
        }
    }

    /**
     * The outcome is reported at once from disconnect2's return value instead of waiting for a
     * state callback, and that outcome is GATT_SUCCESS unless disconnect or close threw.
     */
    fun disconnectDevice() {
        mainHandler.post {
            isConnected = false
            if(gatt == null) {
                return@post
            }
            val ret = gatt!!.disconnect2()
            Log.d(TAG, "Disconnect")
            if(ret) {
                delegate.onDisconnected(BluetoothGatt.GATT_SUCCESS)
            }else {
                delegate.onDisconnected(BluetoothGatt.GATT_FAILURE)
            }
        }
    }

    /**
     * The write characteristic, filled in by onServicesDiscovered; while it or gatt is null,
     * writeData does nothing and reports nothing.
     */
    private var characteristic : BluetoothGattCharacteristic? = null
    fun writeData(data: ByteArray) {
        if (characteristic != null) {
            characteristic!!.setValue(data)
            if (gatt != null) {
                gatt!!.writeCharacteristic(characteristic)
            }
        }
    }

    /**
     * Returns false when not connected, when local enabling fails, when the descriptor is missing,
     * or when the characteristic has neither the notify nor the indicate property.
     */
    private fun setNotify(enable: Boolean, characteristic: BluetoothGattCharacteristic): Boolean {
        if(!isConnected) {
            return false
        }
        if(!gatt!!.setCharacteristicNotification(characteristic, enable)) {
            return false
        }
        val descriptor = characteristic.getDescriptor(CHARACTERISTIC_NOTIFICATION) ?: return false
        // When both properties are set, NOTIFY is checked first and wins.
        val value: ByteArray = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        } else if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            if (enable) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        } else {
            return false
        }
        var ret = false
        // Any exception here is swallowed and leaves ret false.
        try {
            ret = gatt!!.setCharacteristicNotification(characteristic, enable)
            descriptor.value = value
            ret = ret and gatt!!.writeDescriptor(descriptor)
        } catch (_: Exception) {

        }
        return ret
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        this.gatt = gatt
        isConnecting = false
        // A successful status with a non-connected state is a normal disconnect, so the GATT is
        // closed and dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true
                Log.d(TAG, "Connected to: $bleId")
                delegate.onConnected()
                // With an "mtu" entry, discovery waits for onMtuChanged; with no entry, discovery
                // starts right away.
                val mtu = config.others["mtu"] as Int?
                if(mtu != null) {
                    gatt.requestMtu(mtu)
                }else {
                    gatt.discoverServices()
                }
            } else {
                isConnected = false
                Log.d(TAG, "Disconnected to: $bleId")
                delegate.onDisconnected(status)
                gatt.close()
                this.gatt = null
            }
        } else {
            // A failing status while connected means the link dropped, so it is reported without
            // any retry.
            if (isConnected) {
                Log.d(TAG, "Disconnect to: $bleId, status = $status")
                gatt.disconnect2()
                delegate.onDisconnected(status)
                isConnected = false
                return
            }
            Log.d(TAG, "Connecting to: $bleId, status = $status")
            // The device is taken before disconnect2 closes the GATT, so the retry can reconnect
            // to it directly without a new scan.
            val device = gatt.device
            gatt.disconnect2()
            this.gatt = null
            if(++tryNum < 3) {
                connectDevice(device)
            }else {
                delegate.onFailToConnect(status)
            }
        }
    }

    /**
     * On success this continues the chain with discovery; on failure it only logs, and this path
     * starts no discovery.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "onMtuChanged suc : $mtu")
            gatt?.discoverServices()
        }else {
            Log.d(TAG, "onMtuChanged fail : $status")
        }
    }

    /**
     * Every method has an empty default, so an implementer overrides only the events it needs.
     */
    interface BlePeripheralDelegate {
        fun onConnected() {}
        fun onDisconnected(errorCode : Int) {}
        fun onFailToConnect(errorCode: Int) {}
        fun onDeviceReady() {}
        fun onDeviceNotify(data: ByteArray) {}
    }

    /**
     * onDeviceReady fires after any successful discovery, even when the service or one of its
     * characteristics is absent.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mainHandler.post {
                val service = gatt.getService(UUID.fromString(config.serviceUuid))
                if (service != null) {
                    val characteristic = service.getCharacteristic(UUID.fromString(config.notifyUuid))
                    if (characteristic != null) {
                        setNotify(true, characteristic)
                    }
                    this.characteristic =
                        service.getCharacteristic(UUID.fromString(config.writeUuid))
                }
                delegate.onDeviceReady()
            }
        }
    }

    /**
     * Each notification or indication value is handed to the delegate as it arrives.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        val data = characteristic.getValue()
        delegate.onDeviceNotify(data)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.i("BleVisitor", "characteristic read status = $status")
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.i("BleVisitor", "characteristic write status = $status")
        }
    }
}
