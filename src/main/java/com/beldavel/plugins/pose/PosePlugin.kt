/*
 * Connects the plugin to the Flutter engine and to its host activity. The engine binding is stored
 * when the plugin attaches to the engine. When an activity attaches, the plugin tries to load the
 * native libraries and then builds a PoseMethodCallHandler from the activity, the messenger, the
 * permission hooks and the texture registry. On detach, including for a configuration change, it
 * stops and drops that handler. Reattaching reruns the whole attach path.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.util.Log
import com.beldavel.libs.myknn.common.MyknnLoader
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry

class PosePlugin : FlutterPlugin, ActivityAware {

    /**
     * Non-null only while the plugin is attached to the engine; onAttachedToActivity reads it with
     * !!, so engine attachment must come first.
     */
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * Holds a value only between activity attach and detach.
     */
    private var handler: PoseMethodCallHandler? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A failed native load is only logged, so the handler is still created; each reattach
        // tries the load again.
        try {
            Log.i("Pose", "load myknn ...")
            MyknnLoader.loadNativeLibs()
        } catch (e: Throwable) {
            Log.e("Pose", "load myknn error: $e")
        }

        val activity: Activity = binding.activity
        val messenger: BinaryMessenger = flutterPluginBinding!!.binaryMessenger
        // Forwards permission-result listeners to the current activity binding.
        val permissionsRegistry: CameraPermissions.PermissionsRegistry =
            object : CameraPermissions.PermissionsRegistry {
                override fun addListener(listener: PluginRegistry.RequestPermissionsResultListener) {
                    binding.addRequestPermissionsResultListener(listener)
                }
            }
        val textureRegistry: TextureRegistry = flutterPluginBinding!!.textureRegistry
        maybeStartListening(
            activity,
            messenger,
            permissionsRegistry,
            textureRegistry
        )
    }

    override fun onDetachedFromActivity() {
        // Stops the handler before the reference is cleared.
        handler?.stopListening()
        handler = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    private fun maybeStartListening(
        activity: Activity,
        messenger: BinaryMessenger,
        permissionsRegistry: CameraPermissions.PermissionsRegistry,
        textureRegistry: TextureRegistry
    ) {
        // Replaces the stored handler; onDetachedFromActivity is what stops the previous one.
        handler =
            PoseMethodCallHandler(
                activity, messenger, CameraPermissions(), permissionsRegistry, textureRegistry
            )
    }
}
