package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

import com.android.chileaf.model.JumpRealTime;

/**
 * A new JumpRealTime is built for every real-time packet, so a received instance may be kept as it
 * is.
 */
public interface JumpRealTimeCallback {
    /**
     * 跳绳实时数据
     *
     * @param device       bluetooth device
     * @param jumpRealTime 实时数据
     */
    void onJumpRealTimeReceived(final BluetoothDevice device,
                                JumpRealTime jumpRealTime);
}
