/* The launcher's session: one Robolectric run of the app, driven by the typed lines (see Launcher). */
package launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherSession {
    @Test
    public void session() throws Exception {
        ShadowLog.stream = System.out;
        LocalFiles files = LocalFiles.serve(new File(System.getProperty("files.root", "example")));
        DartApp app = new DartApp();
        Rk3588Board.start(app.activity);
        app.onEvent(e -> System.out.println(e));
        CameraCommands.start(app);
        app.idleFor(500);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            List<String> words = DartApp.words(line, 3);
            if (words.get(0).equals("camera")) {
                CameraCommands.point(words);
                continue;
            }
            if (words.get(0).equals("wait")) {
                app.idleFor(Long.parseLong(words.get(1)));
                continue;
            }
            if (words.size() < 2) {
                System.out.println("? <channel> <method> [JSON arguments]");
                continue;
            }
            try {
                Object arguments = Json.parse(words.size() > 2 ? words.get(2) : null);
                System.out.println(app.call(words.get(0), words.get(1), arguments));
            } catch (RuntimeException e) {
                System.out.println("failed " + e);
            }
        }
        app.finish();
        files.stop();
    }
}
