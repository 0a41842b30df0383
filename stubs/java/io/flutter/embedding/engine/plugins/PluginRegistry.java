/* Stand-in for the engine's plugin registry: GeneratedPluginRegistrant adds the plugins here. */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
