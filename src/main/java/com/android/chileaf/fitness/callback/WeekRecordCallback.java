package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

import com.android.chileaf.model.WeekRecord;

import java.util.List;

/**
 * The receiver clears this list right after the call returns, so copy the records you want to
 * keep.
 */
public interface WeekRecordCallback {
    /**
     * 前七天记录
     *
     * @param device      bluetooth device
     * @param weekRecords 七天记录
     */
    void onWeekRecordReceived(final BluetoothDevice device,
                              List<WeekRecord> weekRecords);
}
