/*
 * Links one BLE device to Dart through a MethodChannel named after the device's bleId. Dart calls
 * connect, disconnect and status, which drive a BlePeripheral created on the first connect call.
 * The peripheral's delegate callbacks answer the waiting Results, then post events back to Dart on
 * the main thread. Subclasses made by the companion factory can override onGreet and onAccept, and
 * send data through writeData or writeText. The waiting connect Results and one disconnect Result
 * are the state that onMethodCall and the callbacks share.
 */
package com.beldavel.plugin.ble

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class BleVisitor(
    private val bleId: String,
    private val config: BleVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler,
    BlePeripheral.BlePeripheralDelegate {

    private val context: Context = activity.applicationContext

    /**
     * Bound to the main looper, so invokeMethod reaches the channel on the platform thread,
     * whichever thread the peripheral callbacks run on.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * The bleId suffix gives each device its own channel, so the Dart side must build the same
     * name to reach this instance.
     */
    private val channel = MethodChannel(messenger, "plugins.beldavel.com/ble_visitor/$bleId")
    /**
     * This is a list because several connect calls can wait on one attempt, and each must get its
     * own reply.
     */
    private val connectResults = mutableListOf<MethodChannel.Result>()
    /**
     * Only the latest disconnect call is kept here.
     */
    private var disconnectResult: MethodChannel.Result? = null
    private lateinit var peripheral: BlePeripheral

    init {
        initial()
    }

    private fun initial() {
        channel.setMethodCallHandler(this)
    }

    @Suppress("UNUSED")
    enum class DeviceStatus(val value: Int) {
        NOT_FOUND(0), DISCONNECT(1), CONNECTING(2), CONNECTED(3)
    }

    /**
     * isConnecting is checked before isConnected, so CONNECTING is reported if both are true.
     * Before any connect call, the value is NOT_FOUND, which is 0.
     */
    private val status: DeviceStatus
        get() = when {
            !(this::peripheral.isInitialized) -> DeviceStatus.NOT_FOUND
            peripheral.isConnecting -> DeviceStatus.CONNECTING
            peripheral.isConnected -> DeviceStatus.CONNECTED
            else -> DeviceStatus.DISCONNECT
        }

    @Suppress("UNUSED")
    protected open fun writeData(data: ByteArray) {
        peripheral.writeData(data)
    }

    @Suppress("UNUSED")
    protected open fun writeText(data: String) {
        // Encoded as UTF-8, so "A" becomes the single byte 0x41.
        writeData(data.toByteArray(Charsets.UTF_8))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> {
                // The peripheral is built once and reused by later connect calls, with the bleId
                // and config it was given first.
                if (!(this::peripheral.isInitialized)) {
                    peripheral = BlePeripheral(bleId, context, config, this)
                }
                // An already connected device is answered at once, and no "connected" event is
                // sent.
                if (peripheral.isConnected) {
                    result.success(true)
                } else {
                    // Every stored Result is answered by onConnected or onFailToConnect, and
                    // connectDevice starts only for the first of them, when no attempt is already
                    // in progress (isConnecting is still false while the device is searched for).
                    connectResults += result
                    if (connectResults.size == 1 && !peripheral.isConnecting) {
                        peripheral.connectDevice()
                    }
                }
            }
            "disconnect" -> {
                // When there is nothing to disconnect, the call returns true at once, and no
                // "disconnect" event follows.
                if (!(this::peripheral.isInitialized) || !peripheral.isConnected) {
                    result.success(true)
                } else {
                    disconnectResult = result
                    peripheral.disconnectDevice()
                }
            }
            "status" -> result.success(status.value)
            else -> result.notImplemented()
        }
    }

    override fun onConnected() {
        // A Result may be answered only once, so they are cleared after replying; later connections
        // still reach Dart through the "connected" event.
        connectResults.forEach { it.success(true) }
        connectResults.clear()
        invokeMethod("connected")
    }

    override fun onFailToConnect(errorCode: Int) {
        // Every waiting connect call gets false. The errorCode is passed to Dart only through the
        // "failToConnect" event.
        connectResults.forEach { it.success(false) }
        connectResults.clear()
        invokeMethod("failToConnect", errorCode)
    }

    override fun onDisconnected(errorCode: Int) {
        // This also runs for disconnects that Dart did not ask for. disconnectResult is then null,
        // and only the event is sent.
        disconnectResult?.success(true)
        disconnectResult = null
        invokeMethod("disconnect", errorCode)
    }

    override fun onDeviceReady() {
        // Fires when the peripheral reports it is ready, which gives subclasses a point to send
        // their first data.
        onGreet()
    }

    override fun onDeviceNotify(data: ByteArray) {
        // Notified bytes are handed unchanged to the subclass hook.
        onAccept(data)
    }

    fun dispose() {
        // Disconnects only a peripheral that is connected or connecting. Nothing happens if the
        // peripheral was never created or is idle.
        when {
            !(this::peripheral.isInitialized) -> {
            }
            peripheral.isConnected -> {
                peripheral.disconnectDevice()
            }
            peripheral.isConnecting -> {
                peripheral.disconnectDevice()
            }
        }
    }

    protected open fun onGreet() {
    }

    protected open fun onAccept(data: ByteArray) {
    }

    protected fun invokeMethod(event: String, args: Any? = null) {
        // Posting delays the event until the current main-thread work has finished, even when this
        // is called from the main thread. args defaults to null.
        handler.post {
            channel.invokeMethod(event, args)
        }
    }

    /**
     * Being open, with an open others map, lets each subclass config derive the three UUIDs and
     * extra settings from its own keys.
     */
    open class BleVisitorConfig(
        val serviceUuid: String,
        val notifyUuid: String,
        val writeUuid: String,
        open val others: Map<String, Any>
    )

    companion object {
        fun new(
            bleId: String,
            config: Map<String, Any>,
            activity: Activity,
            messenger: BinaryMessenger
        ): BleVisitor {
            // The "firm" key selects the subclass, for example "keli" gives KeliBleVisitor. A
            // missing key, a null value or an unknown value falls back to PlainBleVisitor. A
            // non-String value makes the cast throw.
            return when (config["firm"] as String?) {
                "sousou" -> {
                    val visitorConfig = SouSouBleVisitor.SouSouBleVisitorConfig(config)
                    SouSouBleVisitor(bleId, visitorConfig, activity, messenger)
                }
                "shznc" -> {
                    val visitorConfig = ShzncBleVisitor.ShzncBleVisitorConfig(config)
                    ShzncBleVisitor(bleId, visitorConfig, activity, messenger)
                }
                "beryl" -> {
                    val visitorConfig = BerylBleVisitor.BerylBleVisitorConfig(config)
                    BerylBleVisitor(bleId, visitorConfig, activity, messenger)
                }
                "keli" -> {
                    val visitorConfig = KeliBleVisitor.KeliBleVisitorConfig(config)
                    KeliBleVisitor(bleId, visitorConfig, activity, messenger)
                }
                "sousou_run" -> {
                    val visitorConfig = SouSouRunBleVisitor.SouSouRunBleVisitorConfig(config)
                    SouSouRunBleVisitor(bleId, visitorConfig, activity, messenger)
                }
                "sousou_tag" -> {
                    val visitorConfig = SouSouTagBleVisitor.SouSouTagBleVisitorConfig(config)
                    SouSouTagBleVisitor(bleId, visitorConfig, activity, messenger)
                }
                "chileaf_rope" -> {
                    val visitorConfig = ChileafRopeVisitor.ChileafRopeVisitorConfig(config)
                    ChileafRopeVisitor(bleId, visitorConfig, activity, messenger)
                }
                "peilin_gate" -> {
                    val visitorConfig = PeilinGateVisitor.PeilinGateVisitorConfig(config)
                    PeilinGateVisitor(bleId, visitorConfig, activity, messenger)
                }
                "peilin_rope" -> {
                    val visitorConfig = PeilinRopeVisitor.PeilinRopeVisitorConfig(config)
                    PeilinRopeVisitor(bleId, visitorConfig, activity, messenger)
                }
                else -> {
                    val visitorConfig = PlainBleVisitor.PlainBleVisitorConfig(config)
                    PlainBleVisitor(bleId, visitorConfig, activity, messenger)
                }
            }
        }
    }
}
