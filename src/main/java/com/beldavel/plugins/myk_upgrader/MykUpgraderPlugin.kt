/*
 * Exposes an app-upgrade check to Flutter over the channel named below. Attaching to the engine
 * registers the handler, and each activity attachment builds a fresh Upgrader for that activity,
 * which activity detachment disposes. An "upgrade" call packs its arguments into an AppMeta and
 * answers true or false at once. When the answer is true, it defers the download until the main
 * looper is idle. An activity must be attached before any call arrives, or reading the lateinit
 * upgrader throws.
 */
package com.beldavel.plugins.myk_upgrader

import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class MykUpgraderPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  private lateinit var upgrader: Upgrader

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.beldavel.com/myk_upgrader")
    channel.setMethodCallHandler(this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    upgrader = Upgrader(binding.activity);
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Replaces the disposed upgrader with one bound to the activity recreated after a
    // configuration change.
    onAttachedToActivity(binding);
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onDetachedFromActivity() {
    upgrader.dispose();
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "upgrade") {
      // Every argument is required, so a missing one makes !! throw NullPointerException. Numbers
      // are read as Number because the codec may deliver Integer or Long.
      val code = call.argument<Number>("code")!!.toInt()
      val minCode = call.argument<Number>("minCode")!!.toInt()
      val md5 = call.argument<String>("md5")!!
      val url = call.argument<String>("url")!!
      val size = call.argument<String>("size")!!
      val title = call.argument<String>("title")!!
      val content = call.argument<String>("content")!!
      val version = call.argument<String>("version")!!
      val meta = Upgrader.AppMeta(code, minCode, md5, url, size, title, content, version);

      if (upgrader.needToUpgrade(meta)) {
        result.success(true) // Promise成功
        // Returning false removes the idle handler after its single run, so the reply above
        // reaches Dart before the download starts.
        Looper.myQueue().addIdleHandler { upgrader.upgrade(meta); false } // 主线程空闲时执行
      } else {
        result.success(false)
      }
      return
    }
    result.notImplemented()
  }
}
