/* Stand-in for the vendor SDK's ScanResult: one advertisement seen, from the platform's result. */
package com.android.chileaf.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

public class ScanResult {
    private final BluetoothDevice mDevice;
    private final ScanRecord mScanRecord;
    private final int mRssi;

    ScanResult(android.bluetooth.le.ScanResult result) {
        mDevice = result.getDevice();
        mScanRecord = result.getScanRecord() == null ? null : new ScanRecord(result.getScanRecord());
        mRssi = result.getRssi();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public ScanRecord getScanRecord() {
        return mScanRecord;
    }

    public int getRssi() {
        return mRssi;
    }
}
