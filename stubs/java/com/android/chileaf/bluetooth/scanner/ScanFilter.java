/* Stand-in for the vendor SDK's ScanFilter: a platform filter handed to the scan. */
package com.android.chileaf.bluetooth.scanner;

public class ScanFilter {
    final android.bluetooth.le.ScanFilter mFilter;

    public ScanFilter(android.bluetooth.le.ScanFilter filter) {
        mFilter = filter;
    }
}
