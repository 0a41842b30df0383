/*
 * The launcher's camera commands: at start the camera and microphone permissions are granted (as the
 * user would), "camera <image file or folder>" points the camera stand-in at what it shall see,
 * "camera pause" / "camera resume" stop and restart its frames, and "camera deny" / "camera allow" take
 * back or give the permissions as the user would, answering the last request; "device rotate <orientation>"
 * turns the device.
 */
package launcher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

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
        if (words.get(1).equals("deny") || words.get(1).equals("allow")) {
            boolean allow = words.get(1).equals("allow");
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            if (allow) {
                shadowOf(app.activity.getApplication()).grantPermissions(permissions);
            } else {
                shadowOf(app.activity.getApplication()).denyPermissions(permissions);
            }
            ShadowActivity.PermissionsRequest r = shadowOf(app.activity).getLastRequestedPermission();
            if (r != null) {
                int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                // the request ends, as the platform's answer ends it
                ReflectionHelpers.setField(app.activity, "mHasCurrentPermissionsRequest", false);
                app.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{answer, answer});
            }
            System.out.println("camera " + (allow ? "allowed" : "denied"));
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

    /**
     * "device rotate <portraitUp|landscapeLeft|portraitDown|landscapeRight>" turns the (naturally portrait)
     * device as Android does: the display's rotation (0, 90, 180, 270) and the configuration's orientation
     * change, and the configuration-change broadcast goes out.
     */
    public static void device(DartApp app, List<String> words) {
        List<String> names = List.of("portraitUp", "landscapeLeft", "portraitDown", "landscapeRight");
        int rotation = words.size() > 2 && words.get(1).equals("rotate") ? names.indexOf(words.get(2)) : -1;
        if (rotation < 0) {
            System.out.println("? device rotate portraitUp|landscapeLeft|portraitDown|landscapeRight");
            return;
        }
        RuntimeEnvironment.setQualifiers(rotation % 2 == 0 ? "+port" : "+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        app.activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        System.out.println("device turned " + words.get(2));
    }
}
