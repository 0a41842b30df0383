/* Stand-in for the vendor SDK's ScanRecord: the advertised data of a result. */
package com.android.chileaf.bluetooth.scanner;

public class ScanRecord {
    private final android.bluetooth.le.ScanRecord mRecord;

    ScanRecord(android.bluetooth.le.ScanRecord record) {
        mRecord = record;
    }

    public String getDeviceName() {
        return mRecord.getDeviceName();
    }
}
