/* Stand-in for the vendor SDK's ScanCallback: what a scan reports. */
package com.android.chileaf.bluetooth.scanner;

import java.util.List;

public abstract class ScanCallback {
    public void onScanResult(int callbackType, ScanResult result) {
    }

    public void onBatchScanResults(List<ScanResult> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
