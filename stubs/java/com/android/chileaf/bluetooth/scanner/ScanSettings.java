/* Stand-in for the vendor SDK's ScanSettings and its builder. */
package com.android.chileaf.bluetooth.scanner;

import android.os.Build;

public class ScanSettings {
    public static final int SCAN_MODE_LOW_LATENCY = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
    final int mScanMode;
    final long mReportDelay;
    final boolean mHardwareBatching;
    final boolean mLegacy;

    private ScanSettings(Builder builder) {
        mScanMode = builder.scanMode;
        mReportDelay = builder.reportDelay;
        mHardwareBatching = builder.hardwareBatching;
        mLegacy = builder.legacy;
    }

    /** Batching is emulated unless the hardware does it. */
    boolean emulatesBatching() {
        return mReportDelay > 0 && !mHardwareBatching;
    }

    android.bluetooth.le.ScanSettings toPlatform() {
        final android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder()
                .setScanMode(mScanMode)
                .setReportDelay(emulatesBatching() ? 0 : mReportDelay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLegacy(mLegacy);
        }
        return builder.build();
    }

    public static final class Builder {
        private int scanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
        private long reportDelay;
        private boolean hardwareBatching = true;
        private boolean legacy = true;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setUseHardwareBatchingIfSupported(boolean use) {
            this.hardwareBatching = use;
            return this;
        }

        public Builder setReportDelay(long reportDelayMillis) {
            this.reportDelay = reportDelayMillis;
            return this;
        }

        public Builder setLegacy(boolean legacy) {
            this.legacy = legacy;
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(this);
        }
    }
}
