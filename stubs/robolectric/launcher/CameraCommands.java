/*
 * The launcher's camera commands: at start the camera and microphone permissions are granted (as the
 * user would), "camera <image file or folder>" points the camera stand-in at what it shall see,
 * "camera pause" / "camera resume" stop and restart its frames, and "camera deny" refuses them.
 */
package launcher;

import android.Manifest;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import shadows.FrameSource;

import static org.robolectric.Shadows.shadowOf;

public final class CameraCommands {
    private static DartApp app;

    private CameraCommands() {
    }

    public static void start(DartApp app) {
        CameraCommands.app = app;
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
        if (words.get(1).equals("deny")) {
            // as the user refusing: the permissions are taken back and the last request is answered no
            shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO);
            ShadowActivity.PermissionsRequest r = shadowOf(app.activity).getLastRequestedPermission();
            if (r != null) {
                app.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            }
            System.out.println("camera denied");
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
