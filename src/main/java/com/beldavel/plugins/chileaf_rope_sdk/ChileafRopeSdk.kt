/*
 * Bridges a Flutter method channel to a jump-rope JumpManager: Dart calls start or stop scanning,
 * connect, set training modes and request status or records, while manager callbacks push events
 * and answers back. Scan results pile up in a map keyed by device address, and "connect" only
 * succeeds for an address seen since the last "startScan". Calls whose answer comes later
 * (connect, summary state, sport records) park their Result in a field; the matching callback
 * answers it once and clears it, and a new request before that replaces the parked one. Events to
 * Dart go through send, which posts to the main looper.
 */
package com.beldavel.plugins.chileaf_rope_sdk

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

import com.android.chileaf.JumpManager
import com.android.chileaf.bluetooth.scanner.ScanResult
import com.android.chileaf.fitness.callback.JumpDetailCallback
import com.android.chileaf.fitness.callback.JumpManagerCallbacks
import com.android.chileaf.fitness.callback.JumpRealTimeCallback
import com.android.chileaf.fitness.callback.JumpStatusCallback
import com.android.chileaf.fitness.callback.ScanFilterCallback
import com.android.chileaf.fitness.callback.WeekRecordCallback
import com.android.chileaf.model.JumpDetail
import com.android.chileaf.model.JumpRealTime
import com.android.chileaf.model.JumpStatus
import com.android.chileaf.model.WeekRecord

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * lifecycle is kept so that dispose can remove the observer that init adds.
 */
class ChileafRopeSdk(activity: Activity, messenger: BinaryMessenger, private val lifecycle: Lifecycle) :
    MethodCallHandler, LifecycleObserver {
    private val channel: MethodChannel = MethodChannel(messenger, "plugins.beldavel.com/chileaf_rope_sdk")
    private val manager: JumpManager = JumpManager.getInstance(activity)
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by device.address, which Dart later passes back as "uuid"; startScan clears it and
     * connect reads it.
     */
    private val mDevRcdMap: HashMap<String, ScanResult> = hashMapOf()
    private var mConnected: Boolean = false
    /**
     * Lets stopScan skip manager.stopScan when no scan was started.
     */
    private var mScanning = false
    /**
     * Pending replies: each holds a Result whose answer comes from a callback, which answers it
     * and sets the field back to null.
     */
    private var mSportRecordResult: Result? = null
    private var mSummaryStateResult: Result? = null
    private var mDeviceConnectResult: Result? = null

    /**
     * Called by the plugin on activity detach; after it, channel calls no longer reach this
     * instance.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        lifecycle.removeObserver(this)
        Log.i(TAG, "ChileafManager dispose")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "androidVersionCode" -> result.success(Build.VERSION.SDK_INT)
            "version" -> result.success(manager.sdkVersion)
            "startScan" -> {
                val duration = call.argument<Number>("duration")
                // A missing "prefixes" argument gives setFilterNames an empty list.
                val prefixes = call.argument<List<String>>("prefixes") ?: listOf()
                // Clearing here means a device found by an earlier scan can't be connected until
                // this scan reports it again.
                mDevRcdMap.clear()
                manager.setFilterNames(*prefixes.toTypedArray())
                manager.startScan(scanCallback)
                mScanning = true
                result.success(null)
            }
            "stopScan" -> {
                if (mScanning) {
                    manager.stopScan()
                    mScanning = false
                }
                result.success(null)
            }

            "start" -> {
                // Missing arguments default to mode 0 and value 60; stop uses the same defaults.
                val mode: Int = call.argument<Int>("mode") ?: 0
                val value: Int = call.argument<Int>("value") ?: 60
                manager.start(value, mode)
                result.success(null)
            }

            "stop" -> {
                val mode: Int = call.argument<Int>("mode") ?: 0
                val value: Int = call.argument<Int>("value") ?: 60
                manager.stop(value, mode)
                result.success(null)
            }

            "reset" -> {
                manager.reset()
                result.success(null)
            }

            "connect" -> {
                // A missing "uuid" becomes "none", which matches no address key, so the call
                // answers false.
                val uuid: String = call.argument<String>("uuid") ?: "none"
                val record = mDevRcdMap[uuid]
                if (record == null) {
                    result.success(false)
                } else {
                    // No reply is sent here; onDeviceConnected answers this Result with 1, a
                    // disconnect or error before that answers false, and either clears it.
                    mDeviceConnectResult = result
                    manager.connect(record.device, false)
                }
            }

            "disconnect" -> {
                manager.disConnect()
                result.success(null)
            }

            "setFreeMode" -> {
                manager.setJumpFree()
                result.success(null)
            }

            "setTimeMode" -> {
                val second: Int = call.argument<Int>("second") ?: 60
                // Seconds are split into minutes and seconds: 90 gives setJumpTime(1, 30), and 45
                // gives setJumpTime(0, 45).
                manager.setJumpTime(second / 60, second % 60)
                result.success(null)
            }

            "setExamMode" -> {
                // Sends the same setJumpTime call as setTimeMode.
                val second: Int = call.argument<Int>("second") ?: 60
                manager.setJumpTime(second / 60, second % 60)
                result.success(null)
            }

            "setGoalMode" -> {
                val number: Int = call.argument<Int>("number") ?: 200
                manager.setJumpGoal(number)
                result.success(null)
            }

            "getSummaryState" -> {
                // Answered later by ropeDetailedCallback.
                mSummaryStateResult = result
                manager.getJumpStatus()
            }

            "getSportRecords" -> {
                // A stamp selects one day's detail (sportRecordCallback); without it the history is
                // requested (weekRecordCallback).
                mSportRecordResult = result
                // Read as Number because Dart may send the stamp as an Int or a Long.
                val stamp = call.argument<Number>("stamp")?.toLong()
                if (stamp != null) {
                    manager.getDailyDetail(stamp)
                } else {
                    manager.getJumpHistory()
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Each batch is merged into the map by address, so a newer report replaces the older one for
     * the same device. The whole accumulated set is sent, not just this batch.
     */
    private val scanCallback = ScanFilterCallback { results: List<ScanResult> ->
        Log.i(TAG, "device size = ${results.size}")
        for (it in results) {
            mDevRcdMap[it.device.address] = it
        }
        // Sorted by name, with "Unknown" used when the scan record has none; nothing is sent while
        // the list is empty.
        val devs = mDevRcdMap.values
            .map {
                mapOf(
                    "name" to (it.scanRecord?.deviceName ?: "Unknown"),
                    "uuid" to it.device.address,
                    "rssi" to it.rssi
                )
            }
            .sortedBy { it["name"] as String }
        if (devs.isNotEmpty()) {
            send("scanning", devs)
        }
    }

    /**
     * Streams live counts; "times" is elapsed seconds, so 2 minutes 15 seconds gives 135.
     */
    private val jumpRealTimeCallback = JumpRealTimeCallback { device: BluetoothDevice, realTime: JumpRealTime ->
        val times = realTime.countUpMinute * 60 + realTime.countUpSecond
        val result = mapOf(
            "uuid" to device.address,
            "mode" to realTime.mode,
            "count" to realTime.count,
            "times" to times,
            "speed" to realTime.speed,
            "calorie" to realTime.calorie,
        )
        send("jumpingState", result)
    }

    /**
     * Answers a pending getSummaryState. Minute and second pairs become seconds, and keys are
     * renamed: "goalLimit" carries goalCount and "goalCount" carries goalJumped.
     */
    private val ropeDetailedCallback = JumpStatusCallback { device: BluetoothDevice, status: JumpStatus ->
        val result = mapOf(
            "uuid" to device.address,
            "stamp" to status.stamp,
            "mode" to status.mode,
            "goalLimit" to status.goalCount,
            "goalCount" to status.goalJumped,
            "goalTimes" to (status.goalTrainMinute * 60 + status.goalTrainSecond),
            "goalCalorie" to status.goalCalorie,
            "timeLimit" to (status.timeSetMinute * 60 + status.timeSetSecond),
            "timeCount" to status.timeJumped,
            "timeTimes" to (status.timeMinute * 60 + status.timeSecond),
            "timeCalorie" to status.timeCalorie,
            "freeCount" to status.freeJumped,
            "freeTimes" to (status.freeTrainMinute * 60 + status.freeTrainSecond),
            "freeCalorie" to status.freeCalorie,
            "totalCount" to status.totalJumped,
            "totalTimes" to status.totalTrain,
            "totalCalorie" to status.totalCalorie,
        )
        // A status that arrives with no pending request is dropped.
        mSummaryStateResult?.success(result)
        mSummaryStateResult = null
    }

    /**
     * Answers a stamped getSportRecords with one map per entry; "times" is trainMinute * 60 +
     * trainSecond.
     */
    private val sportRecordCallback =
        JumpDetailCallback { device: BluetoothDevice, details: MutableList<JumpDetail> ->
            Log.i(TAG, "Sport Record Size: ${details.size}")
            val result = details.map {
                mapOf(
                    "uuid" to device.address,
                    "start" to it.start,
                    "end" to it.end,
                    "count" to it.count,
                    "times" to (it.trainMinute * 60 + it.trainSecond),
                    "speed" to it.speed,
                    "calorie" to it.calorie
                )
            }
            mSportRecordResult?.success(result)
            mSportRecordResult = null
        }

    /**
     * Answers an unstamped getSportRecords; stamp is sent as "start" and train goes to "times"
     * unchanged.
     */
    private val weekRecordCallback =
        WeekRecordCallback { device: BluetoothDevice, records: MutableList<WeekRecord> ->
            val result = records.map {
                mapOf("uuid" to device.address, "start" to it.stamp, "count" to it.count, "times" to it.train, "calorie" to it.calorie)
            }
            mSportRecordResult?.success(result)
            mSportRecordResult = null
        }

    private val deviceInfoCallback: JumpManagerCallbacks = object : JumpManagerCallbacks {
        // Emits a "connected" event and answers a pending connect with 1; every other connect
        // outcome answers false.
        override fun onDeviceConnected(device: BluetoothDevice) {
            mConnected = true
            val result = mapOf(
                "name" to (device.name ?: "Unknown"),
                "uuid" to device.address,
            )
            send("connected", result)
            mDeviceConnectResult?.success(1)
            mDeviceConnectResult = null
            Log.i(TAG, "Chileaf Device Connected")
        }

        override fun onDeviceDisconnected(device: BluetoothDevice) {
            mConnected = false
            // The manager is closed before Dart is told about the disconnect.
            manager.close()
            val result = mapOf(
                "name" to (device.name ?: "Unknown"),
                "uuid" to device.address,
            )
            send("disconnected", result)
            mDeviceConnectResult?.success(false)
            mDeviceConnectResult = null
            Log.i(TAG, "Chileaf Device Disconnected")
        }

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
            // Only fails a pending connect; no event is sent to Dart.
            super.onError(device, message, errorCode)
            mDeviceConnectResult?.success(false)
            mDeviceConnectResult = null
        }
    }

    /**
     * Must stay below the callback properties, because Kotlin runs initializers in text order;
     * placed above them, it would register null callbacks.
     */
    init {
        manager.setManagerCallbacks(deviceInfoCallback)
        manager.setJumpStatusCallback(ropeDetailedCallback)
        manager.setJumpRealTimeCallback(jumpRealTimeCallback)
        manager.setHistoryDetailCallback(sportRecordCallback)
        manager.setHistoryRecordCallback(weekRecordCallback)
        channel.setMethodCallHandler(this)
        lifecycle.addObserver(this)
        Log.i(TAG, "ChileafManager inited")
    }

    private fun send(method: String, args: Any? = null) {
        // MethodChannel.invokeMethod must run on the platform (main) thread; posting makes that
        // hold on whatever thread the manager's callbacks use.
        handler.post { channel.invokeMethod(method, args) }
    }

    companion object {
        const val TAG = "ChileafRopeSdk"
    }
}
