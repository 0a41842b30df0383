/*
 * Flutter plugin entry that keeps the engine binding and builds a BleManagerProxy for each
 * attached activity, disposing it whenever the activity detaches, including for configuration
 * changes, where reattaching creates a fresh proxy.
 */
package com.beldavel.plugin.ble

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class BleManagerPlugin: FlutterPlugin, ActivityAware {

  private var bleManager: BleManagerProxy? = null
  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    flutterPluginBinding = binding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    flutterPluginBinding = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Relies on Flutter attaching the engine before any activity; otherwise the binding is null
    // and !! throws.
    bleManager = BleManagerProxy(binding.activity, flutterPluginBinding!!.binaryMessenger)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    bleManager?.dispose()
    bleManager = null
  }


}
