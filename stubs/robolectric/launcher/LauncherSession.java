/* The launcher's session: one Robolectric run of the app, driven by the typed lines (see Launcher). */
package launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sets up the run in a fixed order (log to standard output, local file server, app, BLE devices,
 * board, event printing, camera commands, then half a second of idling). It then reads standard
 * input on a daemon thread into a queue, so the app keeps idling between typed lines. Each call
 * line is posted and its reply printed. While a call waits, device lines that arrive are run, for
 * up to 30 seconds, after which the reply is marked noReply.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSession {
    @Test
    public void session() throws Exception {
        ShadowLog.stream = System.out;
        LocalFiles files = LocalFiles.serve(new File(System.getProperty("files.root", "example")));
        DartApp app = new DartApp();
        BleDevices ble = new BleDevices();
        Rk3588Board.start(app.activity);
        app.onEvent(e -> System.out.println(e));
        CameraCommands.start(app);
        app.idleFor(500);
        // lines are read aside, so that the app runs on while the next one is typed
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (IOException ignored) {
                // the input ends here
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            app.idleUntil(() -> !lines.isEmpty(), Long.MAX_VALUE / 2);
            String line = lines.take();
            if (line == END) {
                break;
            }
            if (device(app, ble, line)) {
                continue;
            }
            List<String> words = DartApp.words(line, 3);
            if (words.size() < 2) {
                System.out.println("? <channel> <method> [JSON arguments]");
                continue;
            }
            try {
                Object arguments = Json.parse(words.size() > 2 ? words.get(2) : null);
                DartApp.Reply reply = app.post(words.get(0), words.get(1), arguments);
                // while the call waits for its reply, the device lines typed meanwhile run (a device's answer)
                long end = System.currentTimeMillis() + 30_000;
                while (app.idleUntil(() -> reply.kind != null || isDevice(lines.peek()), end - System.currentTimeMillis())
                        && reply.kind == null) {
                    device(app, ble, lines.take());
                }
                if (reply.kind == null) {
                    reply.kind = "noReply";
                }
                System.out.println(reply);
            } catch (RuntimeException e) {
                System.out.println("failed " + e);
            }
        }
        app.finish();
        files.stop();
    }

    private static final String END = new String("end of input");

    private static boolean isDevice(String line) {
        return line != null && line != END && (line.isBlank() || line.startsWith("#")
                || List.of("camera", "device", "wait", "rope", "ble").contains(DartApp.words(line, 2).get(0)));
    }

    /** Runs a comment, wait or device line; false for a call. */
    private static boolean device(DartApp app, BleDevices ble, String line) {
        if (!isDevice(line)) {
            return false;
        }
        List<String> words = DartApp.words(line, 3);
        if (line.isBlank() || line.startsWith("#")) {
            return true;
        }
        if (words.get(0).equals("camera")) {
            CameraCommands.point(words);
        } else if (words.get(0).equals("device")) {
            CameraCommands.device(app, words);
        } else if (words.get(0).equals("wait")) {
            app.idleFor(Long.parseLong(words.get(1)));
        } else if (words.get(0).equals("rope")) {
            System.out.println(RopeDevice.command(words));
        } else {
            System.out.println(ble.command(app, line));
        }
        return true;
    }
}
