package com.beldavel.plugin.ble

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

/**
 * The Peilin gate. No protocol of its own is known, so it passes data on as PlainBleVisitor does
 * ("write" and "accept"), with the UUIDs from the config.
 */
class PeilinGateVisitor(
    bleId: String,
    config: PeilinGateVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : PlainBleVisitor(bleId, config, activity, messenger) {

    class PeilinGateVisitorConfig(others: Map<String, Any>) : BleVisitorConfig(
        others["serviceUuid"] as String, others["notifyUuid"] as String, others["writeUuid"] as String, others
    )
}
