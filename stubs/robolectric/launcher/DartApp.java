/*
 * The Dart side, played here: builds MainActivity under Robolectric (its engine stand-in registers the
 * plugins), sends method calls on the main thread, idles the main looper until each reply comes, and
 * keeps every call that the plugins send to Dart. Used by the launcher and by the tests.
 */
package launcher;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.app.sport_star.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

public final class DartApp {
    /** A reply: kind is success, error or notImplemented. */
    public static final class Reply {
        public volatile String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public String toString() {
            return "success".equals(kind) ? "reply " + Json.of(value)
                    : "error".equals(kind) ? "error " + code + " " + message + (value == null ? "" : " " + Json.of(value))
                    : kind;
        }
    }

    /** A call from the plugins to Dart. */
    public static final class Event {
        public final String channel;
        public final String method;
        public final Object arguments;

        Event(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return "event " + channel + " " + method + " " + Json.of(arguments);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Event> events = new ArrayList<>();
    private Consumer<Event> onEvent = e -> { };

    public DartApp() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        controller.create();
        activity.getFlutterEngine().getDartExecutor().setDartSide((channel, method, arguments, callback) -> {
            Event event = new Event(channel, method, arguments);
            synchronized (events) {
                events.add(event);
            }
            onEvent.accept(event);
        });
        controller.start().postCreate(null).resume().visible();
    }

    public void onEvent(Consumer<Event> onEvent) {
        this.onEvent = onEvent;
    }

    /** Sends one call and idles the main looper until its reply, for at most timeoutMs. */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = post(channel, method, arguments);
        idleUntil(() -> reply.kind != null, timeoutMs);
        if (reply.kind == null) {
            reply.kind = "noReply";
        }
        return reply;
    }

    /** Sends one call; its reply fills the Reply returned when the main looper runs it. */
    public Reply post(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.Result callback = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.value = result;
                reply.kind = "success";
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.code = errorCode;
                reply.message = errorMessage;
                reply.value = errorDetails;
                reply.kind = "error";
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        };
        // delivered as a message of the main looper, as the engine delivers platform messages
        new Handler(Looper.getMainLooper()).post(() ->
                activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, callback));
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 30_000);
    }

    /** Idles the main looper (and lets the clock run) until done holds or timeoutMs pass; true if it holds. */
    public boolean idleUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    public void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /** The events sent so far on channel with this method. */
    public List<Event> events(String channel, String method) {
        List<Event> found = new ArrayList<>();
        synchronized (events) {
            for (Event e : events) {
                if (e.channel.equals(channel) && e.method.equals(method)) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    public void finish() {
        controller.pause().stop().destroy();
    }

    static List<String> words(String line, int limit) {
        return Arrays.asList(line.trim().split("\\s+", limit));
    }
}
