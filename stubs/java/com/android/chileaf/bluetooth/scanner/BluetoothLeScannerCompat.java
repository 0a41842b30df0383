/*
 * Stand-in for the vendor SDK's BluetoothLeScannerCompat: scans with the platform's BluetoothLeScanner and,
 * when the settings ask for a report delay without hardware batching, gathers the results (latest per
 * device) and reports them every report delay on the main thread.
 */
package com.android.chileaf.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeScannerCompat {
    private static final BluetoothLeScannerCompat INSTANCE = new BluetoothLeScannerCompat();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<ScanCallback, Wrapper> mScans = new HashMap<>();

    public static BluetoothLeScannerCompat getScanner() {
        return INSTANCE;
    }

    public void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        List<android.bluetooth.le.ScanFilter> platformFilters = null;
        if (filters != null) {
            platformFilters = new ArrayList<>();
            for (ScanFilter filter : filters) {
                platformFilters.add(filter.mFilter);
            }
        }
        final Wrapper wrapper = new Wrapper(scanner, settings, callback);
        mScans.put(callback, wrapper);
        scanner.startScan(platformFilters, settings.toPlatform(), wrapper);
        if (settings.emulatesBatching()) {
            mHandler.postDelayed(wrapper.flush, settings.mReportDelay);
        }
    }

    public void stopScan(ScanCallback callback) {
        final Wrapper wrapper = mScans.remove(callback);
        if (wrapper != null) {
            mHandler.removeCallbacks(wrapper.flush);
            wrapper.scanner.stopScan(wrapper);
        }
    }

    private final class Wrapper extends android.bluetooth.le.ScanCallback {
        private final BluetoothLeScanner scanner;
        private final ScanSettings settings;
        private final ScanCallback callback;
        private final Map<String, ScanResult> batch = new LinkedHashMap<>();
        private final Runnable flush = this::flush;

        private Wrapper(BluetoothLeScanner scanner, ScanSettings settings, ScanCallback callback) {
            this.scanner = scanner;
            this.settings = settings;
            this.callback = callback;
        }

        private void flush() {
            if (!batch.isEmpty()) {
                final List<ScanResult> results = new ArrayList<>(batch.values());
                batch.clear();
                callback.onBatchScanResults(results);
            }
            mHandler.postDelayed(flush, settings.mReportDelay);
        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            final ScanResult compat = new ScanResult(result);
            mHandler.post(() -> {
                if (!settings.emulatesBatching()) {
                    callback.onScanResult(callbackType, compat);
                } else if (mScans.get(callback) == this) {
                    batch.put(compat.getDevice().getAddress(), compat);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            final List<ScanResult> compat = new ArrayList<>();
            for (android.bluetooth.le.ScanResult result : results) {
                compat.add(new ScanResult(result));
            }
            mHandler.post(() -> callback.onBatchScanResults(compat));
        }

        @Override
        public void onScanFailed(int errorCode) {
            mHandler.post(() -> callback.onScanFailed(errorCode));
        }
    }
}
