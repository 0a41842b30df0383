package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

import com.android.chileaf.model.JumpStatus;

/**
 * A new JumpStatus is built for every status packet, so a received instance may be kept as it is.
 */
public interface JumpStatusCallback {
    /**
     * 跳绳状态
     *
     * @param device     bluetooth device
     * @param jumpStatus 状态信息
     */
    void onJumpStatusReceived(final BluetoothDevice device,
                              final JumpStatus jumpStatus);
}
