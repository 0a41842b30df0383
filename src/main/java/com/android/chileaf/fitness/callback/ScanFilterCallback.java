package com.android.chileaf.fitness.callback;

import com.android.chileaf.bluetooth.scanner.ScanResult;

import java.util.List;

/**
 * Only onFilterScanResults must be implemented. The other three default to no-ops, so leaving them
 * out silently drops those events.
 */
public interface ScanFilterCallback {

    /**
     * Expose onScanResult.
     *
     * @param callbackType Determines how this callback was triggered.
     *                     Could be one of
     *                     * {@link android.bluetooth.le.ScanSettings}.CALLBACK_TYPE_ALL_MATCHES,
     *                     * {@link android.bluetooth.le.ScanSettings}.CALLBACK_TYPE_FIRST_MATCH or
     *                     * {@link android.bluetooth.le.ScanSettings}.CALLBACK_TYPE_MATCH_LOST
     * @param result       A Bluetooth LE scan result.
     */
    default void onScanResult(int callbackType, ScanResult result) {

    }

    /**
     * Expose onBatchScanResults.
     *
     * @param results List of scan results that are previously scanned.
     */
    default void onBatchScanResults(List<ScanResult> results) {

    }

    /**
     * Expose onScanFailed.
     *
     * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
     */
    default void onScanFailed(int errorCode) {

    }

    /**
     * Filter your bluetooth
     *
     * @param results bluetooth identification parcel.
     */
    void onFilterScanResults(List<ScanResult> results);
}
