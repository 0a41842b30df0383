/*
 * Accepts a one-byte battery value and reports it as a percentage through onBatteryLevelChanged. A
 * payload of any other size, or a value above 100, goes to onInvalidDataReceived instead. Because
 * of CallSuper, subclasses that override onDataReceived must call this version.
 */
package com.android.chileaf.fitness.common.battery;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.android.chileaf.bluetooth.connect.callback.profile.ProfileReadResponse;
import com.android.chileaf.bluetooth.connect.data.Data;

public abstract class BatteryLevelDataCallback extends ProfileReadResponse implements BatteryLevelCallback {

    protected BatteryLevelDataCallback(final Parcel in) {
        super(in);
    }

    public BatteryLevelDataCallback() {
    }

    @Override
    @CallSuper
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        if (data.size() == 1) {
            final int batteryLevel = data.getIntValue(Data.FORMAT_UINT8, 0);
            if (batteryLevel >= 0 && batteryLevel <= 100) {
                onBatteryLevelChanged(device, batteryLevel);
                return;
            }
        }
        onInvalidDataReceived(device, data);
    }
}
