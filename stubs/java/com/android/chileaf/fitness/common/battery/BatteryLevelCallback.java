/* Stand-in for the vendor SDK's BatteryLevelCallback: a parsed battery level. */
package com.android.chileaf.fitness.common.battery;

import android.bluetooth.BluetoothDevice;

public interface BatteryLevelCallback {
    void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel);
}
