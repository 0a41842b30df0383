package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

import com.android.chileaf.model.JumpDetail;

import java.util.List;

/**
 * The receiver clears this list right after the call returns, so copy any entries you want to
 * keep.
 */
public interface JumpDetailCallback {
    /**
     * 跳绳详情
     *
     * @param device      bluetooth device
     * @param jumpDetails 详情信息
     */
    void onJumpDetailReceived(final BluetoothDevice device,
                              final List<JumpDetail> jumpDetails);
}
