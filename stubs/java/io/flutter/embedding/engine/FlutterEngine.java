/*
 * Stand-in for Flutter's FlutterEngine (a host program, not rebuilt): it keeps the plugins that
 * GeneratedPluginRegistrant adds, attaches them to the engine and to the activity as Flutter does, and
 * offers the messenger and a texture registry of real SurfaceTextures. Nothing is rendered.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.view.TextureRegistry;

public class FlutterEngine implements PluginRegistry, TextureRegistry {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener> permissionListeners =
            new ArrayList<>();
    private final AtomicLong nextTextureId = new AtomicLong();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor, this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return this;
    }

    public List<FlutterPlugin> getAddedPlugins() {
        return plugins;
    }

    @Override
    public void add(FlutterPlugin plugin) {
        // The same plugin added twice is kept and attached twice here, while Flutter logs a
        // warning and ignores the second registration.
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /**
     * A second call replaces the binding without calling onDetachedFromActivity for the previous
     * activity, whereas Flutter detaches the old activity first.
     */
    public void attachToActivity(Activity activity, Object lifecycle) {
        activityBinding = new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public Object getLifecycle() {
                return lifecycle;
            }

            @Override
            public void addRequestPermissionsResultListener(
                    io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener) {
                permissionListeners.add(listener);
            }

            @Override
            public void removeRequestPermissionsResultListener(
                    io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener) {
                permissionListeners.remove(listener);
            }
        };
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener :
                new ArrayList<>(permissionListeners)) {
            handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        activityBinding = null;
        permissionListeners.clear();
    }

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId.getAndIncrement();
        // The texture is a detached SurfaceTexture that Flutter's renderer never draws, so frames
        // sent to it are only kept on the Java side.
        SurfaceTexture texture = new SurfaceTexture(false);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }
}
