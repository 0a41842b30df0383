/*
 * Stand-in for Flutter's BinaryMessenger (the engine is a host program that is not rebuilt here).
 * Messages are not bytes here: each crosses as a method call whose values StandardMessageCodec
 * has carried, as Flutter's standard codec would deliver them.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Platform side: the handler that receives the Dart calls of one channel (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Platform to Dart: a method call on one channel; callback may be null. */
    void send(String channel, String method, Object arguments, MethodChannel.Result callback);
}
