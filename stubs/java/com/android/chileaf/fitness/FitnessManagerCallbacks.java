/* Stand-in for the vendor SDK's FitnessManagerCallbacks: the connection events that FitnessManager reports. */
package com.android.chileaf.fitness;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public interface FitnessManagerCallbacks {
    default void onDeviceConnected(BluetoothDevice device) {
    }

    default void onDeviceDisconnected(BluetoothDevice device) {
    }

    default void onError(BluetoothDevice device, String message, int errorCode) {
        Log.e("FitnessManager", message + " (" + errorCode + ") " + device.getAddress());
    }
}
