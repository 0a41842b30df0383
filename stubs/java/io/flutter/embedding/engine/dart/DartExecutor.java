/*
 * Stand-in for Flutter's DartExecutor, the engine's messenger. The Dart side is played by whoever sets
 * setDartSide (the launcher, the tests): it sends calls with invokeMethod and receives the platform's
 * calls. Arguments and replies pass StandardMessageCodec both ways, and a reply is taken once, as in
 * Flutter; a handler that throws answers the error that Flutter answers.
 */
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

public class DartExecutor implements BinaryMessenger {
    public interface DartSide {
        void onPlatformCall(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.onPlatformCall(channel, method, arguments, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    /** Dart to platform: a call on one channel; with no handler there, the reply is notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        Reply once = new Reply(reply);
        try {
            handler.onMethodCall(new MethodCall(method, StandardMessageCodec.carry(arguments)), once);
        } catch (RuntimeException e) {
            once.error("error", e.getMessage(), null);
        }
    }

    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result reply;
        private final AtomicBoolean done = new AtomicBoolean();

        Reply(MethodChannel.Result reply) {
            this.reply = reply;
        }

        private void submit() {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public void success(Object result) {
            Object value = StandardMessageCodec.carry(result);
            submit();
            reply.success(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Object details = StandardMessageCodec.carry(errorDetails);
            submit();
            reply.error(errorCode, errorMessage, details);
        }

        @Override
        public void notImplemented() {
            submit();
            reply.notImplemented();
        }
    }
}
