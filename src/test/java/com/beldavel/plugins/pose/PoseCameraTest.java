package com.beldavel.plugins.pose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import io.flutter.plugin.common.MethodChannel;
import launcher.DartApp;
import shadows.FrameSource;

/** The camera jobs through the handler, PoseCamera and the hub, on frames drawn here. */
@RunWith(RobolectricTestRunner.class)
public class PoseCameraTest {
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
        g.setColor(new Color(220, 30, 30));
        g.fillRect(100, 80, 200, 320);
        g.setColor(new Color(30, 30, 220));
        g.fillRect(400, 100, 100, 100);
        g.dispose();
        File scene = tmp.newFile("scene.png");
        ImageIO.write(img, "png", scene);
        System.setProperty(FrameSource.SETTING, scene.getAbsolutePath());
        app = new DartApp();
    }

    @After
    public void tearDown() {
        app.finish();
        System.clearProperty(FrameSource.SETTING);
    }

    private void grant() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    private Object open() {
        grant();
        DartApp.Reply created = app.call(POSE, "create", Map.of("cameraName", "0", "resolution", 480));
        assertEquals(created.toString(), "success", created.kind);
        Object id = ((Map<?, ?>) created.value).get("cameraId");
        assertEquals("success", app.call(POSE, "initialize", Map.of("cameraId", id)).kind);
        assertTrue(app.idleUntil(() -> !app.events(POSE + "/camera" + id, "initialized").isEmpty(), 10_000));
        return id;
    }

    @Test
    public void createAndInitializeSendInitialized() {
        Object id = open();
        Map<?, ?> init = (Map<?, ?>) app.events(POSE + "/camera" + id, "initialized").get(0).arguments;
        assertEquals(640, init.get("width"));
        assertEquals(480, init.get("height"));
        assertTrue(app.idleUntil(() -> !app.events(POSE + "/device", "orientation_changed").isEmpty(), 5_000));
    }
}
