/*
 * The launcher's camera commands: at start the camera and microphone permissions are granted (as the
 * user would), "camera <image file or folder>" points the camera stand-in at what it shall see, and
 * "camera pause" / "camera resume" stop and restart its frames.
 */
package launcher;

import android.Manifest;

import java.io.File;
import java.util.List;

import shadows.FrameSource;

import static org.robolectric.Shadows.shadowOf;

public final class CameraCommands {
    private CameraCommands() {
    }

    public static void start(DartApp app) {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /**
     * "camera <path>": the frames from then on come from that image file or folder; "camera pause" and
     * "camera resume" stop and restart the frames, so that a frame call can name a queued frame's ts.
     */
    public static void point(List<String> words) {
        if (words.size() < 2) {
            System.out.println("? camera <image file or folder>");
            return;
        }
        if (words.get(1).equals("pause") || words.get(1).equals("resume")) {
            FrameSource.paused = words.get(1).equals("pause");
            System.out.println("camera " + (FrameSource.paused ? "paused" : "resumed"));
            return;
        }
        File f = new File(words.get(1));
        System.setProperty(FrameSource.SETTING, f.getAbsolutePath());
        System.out.println("camera sees " + f.getAbsolutePath() + (f.exists() ? "" : " (missing)"));
    }
}
