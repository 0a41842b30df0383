package com.beldavel.plugin.ble

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

/**
 * The Peilin rope. No protocol of its own is known, so it passes data on as PlainBleVisitor does
 * ("write" and "accept"), with the UUIDs from the config.
 */
class PeilinRopeVisitor(
    bleId: String,
    config: PeilinRopeVisitorConfig,
    activity: Activity,
    messenger: BinaryMessenger
) : PlainBleVisitor(bleId, config, activity, messenger) {

    class PeilinRopeVisitorConfig(others: Map<String, Any>) : BleVisitorConfig(
        others["serviceUuid"] as String, others["notifyUuid"] as String, others["writeUuid"] as String, others
    )
}
