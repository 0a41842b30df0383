/*
 * The start: runs the app under Robolectric (Android here) and plays the Dart side from standard input,
 * one call a line: <channel> <method> [JSON arguments]. Each reply and every event the plugins send is
 * printed. "wait <ms>" idles the app for a while; "#" starts a comment. The setting files.root (a folder,
 * default "example") is served as https://assets.example/ and https://files.example/.
 */
package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(LauncherSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
