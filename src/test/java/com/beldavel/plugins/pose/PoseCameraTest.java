/*
 * Checks the pose plugin's camera calls through DartApp: create, initialize, config, takePicture,
 * video, zoom, orientation and dispose, plus the errors for a bad id, a camera that can't be
 * opened and refused permissions. setUp draws a 640×480 scene and hands its path to FrameSource,
 * so frames and pictures have known pixels. Tests that need a camera call open, which grants
 * permissions and waits for the initialized event. Expected values come from the blocks' corners:
 * red 100,80 to 300,400 and blue 400,100 to 500,200.
 */
package com.beldavel.plugins.pose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import io.flutter.plugin.common.MethodChannel;
import launcher.CameraCommands;
import launcher.DartApp;
import shadows.FrameSource;

/** The camera jobs through the handler, PoseCamera and the hub, on frames drawn here. */
@RunWith(RobolectricTestRunner.class)
public class PoseCameraTest {
    /**
     * Method channel name; camera events arrive on it plus "/camera" and the id, device events on
     * it plus "/device".
     */
    private static final String POSE = "plugins.beldavel.com/pose";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DartApp app;

    @Before
    public void setUp() throws Exception {
        // a white scene with a red person-sized block and a blue block
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 480);
        // Pictures are JPEG, so colours are checked with thresholds, red above 180 and the other
        // channels below 80, not exact values.
        g.setColor(new Color(220, 30, 30));
        // fillRect takes a width and height: the red block spans 100,80 to 300,400 and the blue
        // one 400,100 to 500,200.
        g.fillRect(100, 80, 200, 320);
        g.setColor(new Color(30, 30, 220));
        g.fillRect(400, 100, 100, 100);
        g.dispose();
        // newFile creates an empty file in the test's folder, which ImageIO then overwrites with
        // the PNG.
        File scene = tmp.newFile("scene.png");
        ImageIO.write(img, "png", scene);
        // The scene path reaches FrameSource through this property before DartApp is built;
        // tearDown clears it.
        System.setProperty(FrameSource.SETTING, scene.getAbsolutePath());
        app = new DartApp();
    }

    @After
    public void tearDown() {
        app.finish();
        System.clearProperty(FrameSource.SETTING);
    }

    private void grant() {
        // Grants camera and record-audio on the application's shadow so create answers without a
        // permission request; the refused-permission test skips this.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    private Object open() {
        grant();
        // Camera "0" at resolution 480; the reply's toString is the failure message.
        DartApp.Reply created = app.call(POSE, "create", Map.of("cameraName", "0", "resolution", 480));
        assertEquals(created.toString(), "success", created.kind);
        Object id = ((Map<?, ?>) created.value).get("cameraId");
        assertEquals("success", app.call(POSE, "initialize", Map.of("cameraId", id)).kind);
        // The camera counts as open once the initialized event arrives, within 10 s.
        assertTrue(app.idleUntil(() -> !app.events(POSE + "/camera" + id, "initialized").isEmpty(), 10_000));
        return id;
    }

    @Test
    public void createAndInitializeSendInitialized() {
        Object id = open();
        Map<?, ?> init = (Map<?, ?>) app.events(POSE + "/camera" + id, "initialized").get(0).arguments;
        // The initialized event reports the scene's size as integers, 640 by 480.
        assertEquals(640, init.get("width"));
        assertEquals(480, init.get("height"));
        // Opening also sends a first orientation_changed event on the device channel.
        assertTrue(app.idleUntil(() -> !app.events(POSE + "/device", "orientation_changed").isEmpty(), 5_000));
    }

    private List<DartApp.Event> events(Object id, String method) {
        return app.events(POSE + "/camera" + id, method);
    }

    /**
     * Builds a mutable map with cameraId and then the key-value pairs of kv in order; keys must be
     * Strings, and an odd-length kv makes kv[i + 1] throw.
     */
    private Map<String, Object> args(Object id, Object... kv) {
        Map<String, Object> m = new java.util.HashMap<>();
        m.put("cameraId", id);
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void configPoseStreamsTheLandmarksOfThePerson() {
        Object id = open();
        // Mode pose with no boxes key at all.
        assertEquals("success", app.call(POSE, "config", args(id, "config", Map.of("mode", "pose"))).kind);
        assertTrue(app.idleUntil(() -> !events(id, "pose").isEmpty(), 10_000));
        List<?> pose = (List<?>) ((Map<?, ?>) events(id, "pose").get(0).arguments).get("pose");
        // 33 points of four numbers each, 132 entries; entries 0 and 1 are the nose's x and y.
        assertEquals(33 * 4, pose.size());
        // the nose sits at the top middle of the largest region, the red block
        assertEquals(200.0, ((Number) pose.get(0)).doubleValue(), 2.0);
        assertEquals(80 + 0.08 * 320, ((Number) pose.get(1)).doubleValue(), 2.0);
    }

    @Test
    public void configFaceStreamsOneBoxPerRegionAndNoneStops() {
        Object id = open();
        // The config reply is not checked here.
        app.call(POSE, "config", args(id, "config", Map.of("mode", "face")));
        assertTrue(app.idleUntil(() -> !events(id, "face").isEmpty(), 10_000));
        List<?> faces = (List<?>) ((Map<?, ?>) events(id, "face").get(0).arguments).get("faces");
        // Two regions of seven entries each; the first four of each are its block's left, top,
        // right and bottom, the red block first.
        assertEquals(14, faces.size());
        assertEquals(List.of(100.0, 80.0, 300.0, 400.0), faces.subList(0, 4));
        assertEquals(List.of(400.0, 100.0, 500.0, 200.0), faces.subList(7, 11));
        app.call(POSE, "config", args(id, "config", Map.of("mode", "none")));
        // The face count seen at the previous check, starting at -1 so the first check cannot
        // pass.
        int[] seen = {-1};
        // an analysis already running may still answer; after it, none comes
        assertTrue(app.idleUntil(() -> {
            // Each check compares the count with the previous one and then idles 500 ms, so the
            // condition holds once two checks 500 ms apart see the same count, within 10 s.
            int now = events(id, "face").size();
            boolean still = now == seen[0];
            seen[0] = now;
            app.idleFor(500);
            return still;
        }, 10_000));
    }

    @Test
    public void takePictureWritesTheFrameAndItsResizedCopy() throws Exception {
        Object id = open();
        // The pics subfolder is never made here, so takePicture's write must create it; the answer
        // is the absolute path.
        File full = new File(tmp.getRoot(), "pics/full.jpg");
        DartApp.Reply r = app.call(POSE, "takePicture", args(id, "path", full.getPath()));
        assertEquals(full.getAbsolutePath(), r.value);
        BufferedImage img = ImageIO.read(full);
        assertEquals(640, img.getWidth());
        assertEquals(480, img.getHeight());
        // (200, 240) lies inside the red block.
        Color c = new Color(img.getRGB(200, 240));
        assertTrue(c.toString(), c.getRed() > 180 && c.getGreen() < 80 && c.getBlue() < 80);
        File small = new File(tmp.getRoot(), "pics/small.jpg");
        // option is a JSON string asking for 320 by 240; the width is checked.
        app.call(POSE, "takePicture", args(id, "path", small.getPath(), "option", "{\"dstW\":320,\"dstH\":240}"));
        assertEquals(320, ImageIO.read(small).getWidth());
    }

    @Test
    public void videoStartAndStopGiveTheFile() {
        Object id = open();
        // The rec subfolder is likewise not made here.
        File video = new File(tmp.getRoot(), "rec/v.mp4");
        assertEquals("success", app.call(POSE, "prepareForVideoRecording", args(id)).kind);
        assertEquals("success", app.call(POSE, "startVideoRecording", args(id, "path", video.getPath())).kind);
        // 300 ms of idling lets frames be recorded before stop, which answers the file's absolute
        // path.
        app.idleFor(300);
        assertEquals(video.getAbsolutePath(), app.call(POSE, "stopVideoRecording", args(id)).value);
        assertTrue(video.exists());
        // A second stop, with no recording running, answers an error.
        assertEquals("error", app.call(POSE, "stopVideoRecording", args(id)).kind);
    }

    @Test
    public void zoomLevels() {
        Object id = open();
        // Zoom limits come back as Doubles, 4 and 1; setZoomLevel without a zoom argument answers
        // ARG_001.
        assertEquals(4.0, app.call(POSE, "getMaxZoomLevel", args(id)).value);
        assertEquals(1.0, app.call(POSE, "getMinZoomLevel", args(id)).value);
        assertEquals("success", app.call(POSE, "setZoomLevel", args(id, "zoom", 2.0)).kind);
        assertEquals("ARG_001", app.call(POSE, "setZoomLevel", args(id)).code);
    }

    @Test
    public void aPictureAtZoomTwoShowsTheCentreEnlarged() throws Exception {
        Object id = open();
        File one = new File(tmp.getRoot(), "one.jpg");
        app.call(POSE, "takePicture", args(id, "path", one.getPath()));
        app.call(POSE, "setZoomLevel", args(id, "zoom", 2.0));
        // The zoom is given 500 ms to take effect before the second picture.
        app.idleFor(500);
        File two = new File(tmp.getRoot(), "two.jpg");
        app.call(POSE, "takePicture", args(id, "path", two.getPath()));
        // the scene's centre half fills the picture: (290, 240) is the scene's (305, 240), past the red
        // block; (560, 60) is the scene's (440, 150), in the blue block
        assertTrue(new Color(ImageIO.read(one).getRGB(290, 240)).getGreen() < 80);
        assertTrue(new Color(ImageIO.read(two).getRGB(290, 240)).getGreen() > 180);
        assertTrue(new Color(ImageIO.read(one).getRGB(560, 60)).getRed() > 180);
        Color blue = new Color(ImageIO.read(two).getRGB(560, 60));
        assertTrue(blue.toString(), blue.getRed() < 80 && blue.getBlue() > 180);
    }

    @Test
    public void turningTheDeviceSendsOrientationChanged() {
        // open also brings the first orientation_changed event, waited for below.
        open();
        String device = POSE + "/device";
        assertTrue(app.idleUntil(() -> !app.events(device, "orientation_changed").isEmpty(), 5_000));
        // Rotates the device to landscapeRight; a second event must carry that orientation.
        CameraCommands.device(app, List.of("device", "rotate", "landscapeRight"));
        assertTrue(app.idleUntil(() -> app.events(device, "orientation_changed").size() == 2, 5_000));
        assertEquals(Map.of("orientation", "landscapeRight"), app.events(device, "orientation_changed").get(1).arguments);
        // a naturally landscape device turned upright: portrait at rotation 90 is portrait up
        RuntimeEnvironment.setQualifiers("+port");
        // The portrait qualifier and rotation 90 reach the plugin through the
        // configuration-changed broadcast; a third event must say portraitUp.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        app.activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertTrue(app.idleUntil(() -> app.events(device, "orientation_changed").size() == 3, 5_000));
        assertEquals(Map.of("orientation", "portraitUp"), app.events(device, "orientation_changed").get(2).arguments);
    }

    @Test
    public void disposeSendsCameraClosingAndForgetsTheCamera() {
        Object id = open();
        // dispose sends one camera_closing event, after which this id answers CAM_001.
        assertEquals("success", app.call(POSE, "dispose", args(id)).kind);
        assertEquals(1, events(id, "camera_closing").size());
        assertEquals("CAM_001", app.call(POSE, "takePicture", args(id)).code);
    }

    @Test
    public void initializeAnswersAnErrorWhenTheCameraCannotBeOpened() {
        grant();
        Object id = ((Map<?, ?>) app.call(POSE, "create", Map.of("cameraName", "0", "resolution", 480)).value).get("cameraId");
        // Permissions are granted and create succeeds before camera "0" is removed from the camera
        // manager's shadow, so initialize answers an error.
        shadowOf(app.activity.getSystemService(CameraManager.class)).removeCamera("0");
        assertEquals("error", app.call(POSE, "initialize", Map.of("cameraId", id)).kind);
    }

    @Test
    public void cameraIdIsChecked() {
        // No cameraId gives ARG_001; 99, an id never created, gives CAM_001.
        assertEquals("ARG_001", app.call(POSE, "initialize", Map.of()).code);
        assertEquals("CAM_001", app.call(POSE, "initialize", Map.of("cameraId", 99)).code);
    }

    @Test
    public void refusedPermissionAnswersCameraPermission() {
        // Filled by the callback below; the call goes to the Dart executor directly without
        // grant(), so create is left waiting on a permission request.
        DartApp.Reply reply = new DartApp.Reply();
        app.activity.getFlutterEngine().getDartExecutor().invokeMethod(POSE, "create",
                Map.of("cameraName", "0"), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.kind = "success";
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply.kind = "error";
                        reply.code = code;
                    }

                    @Override
                    public void notImplemented() {
                        reply.kind = "notImplemented";
                    }
                });
        app.idleFor(100);
        // No answer after 100 ms: create is held until the permission result.
        assertFalse(reply.kind != null);
        // The request code of the request create made, needed to answer it.
        int code = shadowOf(app.activity).getLastRequestedPermission().requestCode;
        // Both permissions are denied; create must then answer the error code cameraPermission.
        app.activity.onRequestPermissionsResult(code,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The idleUntil result isn't asserted; the code check below fails anyway if no answer
        // came.
        app.idleUntil(() -> reply.kind != null, 5_000);
        assertEquals("cameraPermission", reply.code);
    }
}
