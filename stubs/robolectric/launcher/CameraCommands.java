/*
 * The launcher's camera commands: at start the camera and microphone permissions are granted (as the
 * user would), and "camera <image file or folder>" points the camera stand-in at what it shall see.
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

    /** "camera <path>": the frames from then on come from that image file or folder. */
    public static void point(List<String> words) {
        if (words.size() < 2) {
            System.out.println("? camera <image file or folder>");
            return;
        }
        File f = new File(words.get(1));
        System.setProperty(FrameSource.SETTING, f.getAbsolutePath());
        System.out.println("camera sees " + f.getAbsolutePath() + (f.exists() ? "" : " (missing)"));
    }
}
