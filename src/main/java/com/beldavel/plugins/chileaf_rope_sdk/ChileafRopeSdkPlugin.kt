/*
 * Flutter plugin entry point: it keeps the engine binding from onAttachedToEngine and, on each
 * activity attach, builds a ChileafRopeSdk from the engine's messenger and the activity's
 * lifecycle. An activity detach disposes that instance and drops it. Config-change detach and
 * reattach run the same full teardown and rebuild, so each new activity gets a new instance.
 */
package com.beldavel.plugins.chileaf_rope_sdk

import androidx.lifecycle.Lifecycle

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.BinaryMessenger

class ChileafRopeSdkPlugin: FlutterPlugin, ActivityAware {
    private var flutterPluginBinding: FlutterPluginBinding? = null
    private var ropeSdk: ChileafRopeSdk? = null

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        flutterPluginBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        flutterPluginBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
        // The !! needs onAttachedToEngine to have run first, and Flutter attaches the engine
        // before any activity.
        val messager = flutterPluginBinding!!.binaryMessenger
        maybeStartListening(
            binding,
            messager,
            lifecycle,
        )
    }

    override fun onDetachedFromActivity() {
        ropeSdk?.dispose()
        ropeSdk = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Each call builds a new instance, which becomes the channel's handler.
     */
    private fun maybeStartListening(binding: ActivityPluginBinding, messenger: BinaryMessenger, lifecycle: Lifecycle) {
        val activity = binding.activity
        ropeSdk = ChileafRopeSdk(activity, messenger, lifecycle)
    }
}
