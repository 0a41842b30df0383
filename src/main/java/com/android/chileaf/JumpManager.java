package com.android.chileaf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.chileaf.bluetooth.scanner.BluetoothLeScannerCompat;
import com.android.chileaf.bluetooth.scanner.ScanCallback;
import com.android.chileaf.bluetooth.scanner.ScanResult;
import com.android.chileaf.bluetooth.scanner.ScanSettings;
import com.android.chileaf.fitness.FitnessManager;
import com.android.chileaf.fitness.callback.JumpDetailCallback;
import com.android.chileaf.fitness.callback.JumpManagerCallbacks;
import com.android.chileaf.fitness.callback.JumpRealTimeCallback;
import com.android.chileaf.fitness.callback.JumpReceivedDataCallback;
import com.android.chileaf.fitness.callback.JumpStatusCallback;
import com.android.chileaf.fitness.callback.ScanFilterCallback;
import com.android.chileaf.fitness.callback.WeekRecordCallback;
import com.android.chileaf.model.JumpDetail;
import com.android.chileaf.model.JumpMode;
import com.android.chileaf.model.JumpRealTime;
import com.android.chileaf.model.JumpStatus;
import com.android.chileaf.model.WeekRecord;
import com.android.chileaf.util.DateUtil;
import com.android.chileaf.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class JumpManager extends FitnessManager<JumpManagerCallbacks> {
    private static JumpManager managerInstance;

    private JumpStatusCallback mJumpStatusCallback;
    private JumpRealTimeCallback mJumpRealTimeCallback;

    private WeekRecordCallback mWeekRecordCallback;
    private JumpDetailCallback mJumpDetailCallback;

    private String[] mFilterNames = null;
    private JumpScanCallback mScanCallback = null;

    /**
     * Forwards parsed packets to whichever listener is set when they arrive. With no listener the
     * packet is dropped and not replayed later.
     */
    private final JumpReceivedDataCallback mReceivedDataCallback = new JumpReceivedDataCallback() {
        @Override
        public void onJumpStatusReceived(BluetoothDevice device, JumpStatus status) {
            if (mJumpStatusCallback != null)
                mJumpStatusCallback.onJumpStatusReceived(device, status);
        }

        @Override
        public void onJumpRealTimeReceived(BluetoothDevice device, JumpRealTime realTime) {
            if (mJumpRealTimeCallback != null)
                mJumpRealTimeCallback.onJumpRealTimeReceived(device, realTime);
        }

        @Override
        public void onWeekRecordReceived(BluetoothDevice device, List<WeekRecord> weekRecords) {
            if (mWeekRecordCallback != null)
                mWeekRecordCallback.onWeekRecordReceived(device, weekRecords);
        }

        @Override
        public void onJumpDetailReceived(BluetoothDevice device, List<JumpDetail> jumpDetails) {
            if (mJumpDetailCallback != null)
                mJumpDetailCallback.onJumpDetailReceived(device, jumpDetails);
        }
    };

    private JumpManager(Context context){
        super(context);
    }

    /**
     * The context from the first call is kept for the process, and later contexts are ignored.
     */
    public static synchronized JumpManager getInstance(Context context) {
        if (managerInstance == null)
            managerInstance = new JumpManager(context);
        return managerInstance;
    }

    private final class JumpManagerGattCallback extends FitnessManagerGattCallback {

        @Override
        protected void initialize() {
            super.initialize();

            // Registered before notifications are enabled so the first Rx packets already reach
            // mReceivedDataCallback.
            setNotificationCallback(mRXCharacteristic).with(mReceivedDataCallback);
            enableNotifications(mRXCharacteristic).done(device -> log(Log.DEBUG, "Rx notifications enabled"))
                    .fail((device, status) -> log(Log.WARN, "Rx characteristic not found")).enqueue();
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();
            // The device clock is set from the phone on every connection once the device is ready.
            syncUTCTime();
        }
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new JumpManagerGattCallback();
    }

    public void setFilterNames(String ... filterNames) {
        mFilterNames = filterNames;
    }

    private final class JumpScanCallback extends ScanCallback {
        private final ScanFilterCallback mCallback;

        private JumpScanCallback(final ScanFilterCallback callback) {
            this.mCallback = callback;
        }

        private boolean matchDeviceName(final BluetoothDevice device) {
            // A null filter lets every device through. A set filter rejects unnamed devices, and
            // an empty array rejects all. Matching is a case-sensitive substring test, so an empty
            // filter string matches any named device.
            if (mFilterNames != null) {
                if (device != null) {
                    final String name = device.getName();
                    if (device.getName() != null && !TextUtils.isEmpty(device.getName())) {
                        for (String filterName : mFilterNames) {
                            if (name.contains(filterName))
                                return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Single results pass through without the name filter.
            super.onScanResult(callbackType, result);
            if (mCallback != null) {
                mCallback.onScanResult(callbackType, result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // With a 1000 ms report delay, results arrive here in batches, and this is the only
            // place the name filter applies.
            List<ScanResult> filteredResults = new ArrayList<>();
            for(ScanResult result : results) {
                if (matchDeviceName(result.getDevice()))
                    filteredResults.add(result);
            }
            if (mCallback != null) {
                // The listener gets the unfiltered batch first, then the filtered subset.
                mCallback.onBatchScanResults(results);
                mCallback.onFilterScanResults(filteredResults);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (mCallback != null) {
                mCallback.onScanFailed(errorCode);
            }
        }
    }

    public void startScan(final ScanFilterCallback callback) {
        // This replaces the stored callback, so stopScan can only stop the scan started last.
        mScanCallback = new JumpScanCallback(callback);
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(false)
                .setReportDelay(1000)
                .setLegacy(false)
                .build();
        // No scan filters are given, so every advertiser is reported and narrowing happens only by
        // name in JumpScanCallback.
        scanner.startScan(null, settings, mScanCallback);
    }

    public void stopScan() {
        // Does nothing before the first startScan, and the callback reference is kept after
        // stopping.
        if (mScanCallback != null) {
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
        }
    }

    private void sendCommand(byte command, byte ... data) {
        byte reqStream[];
        if (data != null)
            reqStream = HexUtil.append(HexUtil.compose(0xff, data.length + 4, command), HexUtil.compose(data));
        else
            reqStream = HexUtil.compose(0xff, 0x04, command);
        // The checksum is computed over everything built so far, header and length byte included,
        // and goes last.
        reqStream = HexUtil.append(reqStream, checkSum(reqStream));
        writeTxCharacteristic(reqStream);
    }

    private void syncUTCTime() {
        setUTCTime(DateUtil.getZoneUTC());
    }

    public void setUTCTime(final long stamp){
        sendCommand((byte)0x08, transformUTC(stamp));
    }

    /**
     * 获取当前 Jump 状态，包括跳绳模式、时间、个数
     */
    public void getJumpStatus(){
        sendCommand((byte)0x40);
    }

    /**
     * 设置 Jump 自由模式
     */
    public void setJumpFree(){
        final byte[] data = new byte[5];
        data[0] = JumpMode.MODE_FREE;
        sendCommand((byte)0x42, data);
    }

    /**
     * 设置 Jump 个数模式
     * @param goal 跳绳个数
     */
    public void setJumpGoal(int goal){
        final byte[] data = new byte[5];
        data[0] = JumpMode.MODE_GOAL;
        // The goal is sent big-endian in bytes 1-2, so 1000 becomes 0x03 0xE8 and goals above
        // 65535 keep only their low 16 bits. Bytes 3-4 stay zero.
        data[1] = (byte) ((goal >> 8) & 0xff);
        data[2] = (byte) (goal & 0xff);
        sendCommand((byte)0x42, data);
    }

    /**
     * 设置 Jump 时间模式
     * @param minute 跳绳时间分钟
     * @param second 跳绳时间秒钟
     */
    public void setJumpTime(int minute, int second){
        final byte[] data = new byte[5];
        data[0] = JumpMode.MODE_TIME;
        // Minute and second take one byte each in bytes 3-4, with bytes 1-2 left zero. Values
        // above 255 wrap.
        data[3] = (byte) (minute & 0xff);
        data[4] = (byte) (second & 0xff);
        sendCommand((byte)0x42, data);
    }

    /**
     * 设置数据返回 Jump 状态回调
     * @param callback Jump 状态回调接口
     */
    public void setJumpStatusCallback(final JumpStatusCallback callback){
        mJumpStatusCallback = callback;
    }

    /**
     * 设置数据返回 Jump 实时数据回调
     * @param callback Jump 实时数据回调接口
     */
    public void setJumpRealTimeCallback(final JumpRealTimeCallback callback){
        mJumpRealTimeCallback = callback;
    }

    /**
     * 设置数据返回 Jump 历史 7 天数据回调
     * @param callback 历史 7 天数据返回回调接口
     */
    public void setHistoryRecordCallback(final WeekRecordCallback callback){
        mWeekRecordCallback = callback;
    }

    /**
     * 设置数据返回 Jump 每天详情数据回调
     * @param callback Jump 每天详情数据返回回调接口
     */
    public void setHistoryDetailCallback(final JumpDetailCallback callback){
        mJumpDetailCallback = callback;
    }

    /**
     * 获取 Jump 历史 7 天数据
     */
    public void getJumpHistory(){
        sendCommand((byte)0x43);
    }

    /**
     * 获取 Jump 每天详情数据
     * @param stamp 指定时间戳
     */
    public void getDailyDetail(final long stamp){
        sendCommand((byte)0x44, transformUTC(stamp));
    }

    /**
     * 重置 Jump 数据
     */
    public void reset(){
        sendCommand((byte)0x45);
    }

    /**
     * 关闭并回到主页面
     */
    public void disabled(){
        sendCommand((byte)0x46);
    }

    /**
     * 开启跳绳计数
     * @param time 时间
     * @param mode 模式
     */
    public void start(int time, int mode){
        // This is the same frame as stop() except the third payload byte, which is 0x01 here and
        // 0x00 there. Mode keeps only its low byte, and time is sent big-endian, so 90 becomes
        // 0x00 0x5A.
        sendCommand((byte)0x74, (byte) 0x00, (byte) 0x30, (byte) 0x01, (byte) mode, (byte) ((time >> 8) & 0xff), (byte)(time & 0xff));
    }

    /**
     * 停止跳绳计数
     * @param time 时间
     * @param mode 模式
     */
    public void stop(int time, int mode){
        sendCommand((byte)0x74, (byte) 0x00, (byte) 0x30, (byte) 0x00, (byte) mode, (byte) ((time >> 8) & 0xff), (byte)(time & 0xff));
    }

    public String getSdkVersion(){
        return "1.0.3";
    }
}
