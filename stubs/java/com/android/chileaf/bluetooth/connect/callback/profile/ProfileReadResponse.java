/* Stand-in for the vendor SDK's ProfileReadResponse: the receiver of a characteristic's data. */
package com.android.chileaf.bluetooth.connect.callback.profile;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.util.Log;

import com.android.chileaf.bluetooth.connect.data.Data;

public abstract class ProfileReadResponse {
    public ProfileReadResponse() {
    }

    protected ProfileReadResponse(final Parcel in) {
    }

    public void onDataReceived(BluetoothDevice device, Data data) {
    }

    public void onInvalidDataReceived(BluetoothDevice device, Data data) {
        Log.w("ProfileReadResponse", "Invalid data from " + device.getAddress() + ": " + data.size() + " bytes");
    }
}
