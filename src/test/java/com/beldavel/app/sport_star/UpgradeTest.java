/*
 * Drives the app against a local file server that hosts an APK and, when asked, an upgrade.json
 * describing it. Each test first calls serve to lay out and serve the files, then creates a
 * DartApp, whose start-up fetches the metadata. Results are read from Robolectric's queue of
 * started activities and from log tags. The tests treat 87 as the running app's code: a higher
 * code leads to an install intent, an equal one does nothing. tearDown stops files
 * unconditionally, so every test must call serve first.
 */
package com.beldavel.app.sport_star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldavel.plugins.myk_upgrader.MykUpgraderPlugin;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import launcher.DartApp;
import launcher.LocalFiles;

/** The app as the launcher starts it: plugins registered, the upgrade check at start, the upgrader plugin. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Laid out under the served root to mirror the host and path of APK_URL, so the APK written
     * there is what a download of that URL returns.
     */
    private static final String DIR = "assets.example/live/apk/SportStar/";
    private static final String APK_URL = "https://assets.example/live/apk/SportStar/app.apk";
    private static final String UPGRADER = "plugins.beldavel.com/myk_upgrader";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalFiles files;
    private DartApp app;
    private String md5;

    private void serve(String upgradeJson) throws Exception {
        File root = tmp.newFolder();
        new File(root, DIR).mkdirs();
        byte[] apk = "apk bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, DIR + "app.apk").toPath(), apk);
        // Zero-padded to 32 hex digits so a leading zero byte is kept; this value replaces the MD5
        // placeholder in meta and fills upgradeArgs.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // A null body leaves upgrade.json absent, so the start-up fetch gets a 404.
        if (upgradeJson != null) {
            Files.write(new File(root, DIR + "upgrade.json").toPath(),
                    upgradeJson.replace("MD5", md5).getBytes(StandardCharsets.UTF_8));
        }
        files = LocalFiles.serve(root);
    }

    private static String meta(int code, int minCode) {
        return "{\"code\":" + code + ",\"minCode\":" + minCode + ",\"url\":\"" + APK_URL
                + "\",\"version\":\"v\",\"size\":\"9 B\",\"md5\":\"MD5\",\"title\":\"t\",\"content\":\"c\"}";
    }

    private Intent installIntent(long ms) {
        // Waits up to ms for any started activity and returns null when none was started in that
        // time.
        app.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null, ms);
        return shadowOf(app.activity).peekNextStartedActivity();
    }

    private boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @After
    public void tearDown() {
        if (app != null) {
            app.finish();
        }
        files.stop();
    }

    @Test
    public void startsWithPluginsRegisteredAndDownloadsAHigherCode() throws Exception {
        serve(meta(88, 80));
        app = new DartApp();
        assertTrue(app.activity.getFlutterEngine().getAddedPlugins().stream()
                .anyMatch(p -> p instanceof MykUpgraderPlugin));
        // 88 exceeds 87, so start-up downloads the APK; the intent's data path names the
        // downloaded file, whose bytes must equal those served.
        Intent install = installIntent(10_000);
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("apk bytes", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void equalCodeDoesNothing() throws Exception {
        serve(meta(87, 80));
        app = new DartApp();
        // Two seconds pass for an install that must never come, yet the fetch must have run and
        // logged no error.
        assertNull(installIntent(2_000));
        assertTrue(logged("Upgrade", "start fetch meta"));
        assertTrue(ShadowLog.getLogsForTag("Upgrade").stream().noneMatch(l -> l.msg.contains("error")));
    }

    @Test
    public void failuresAreLogged() throws Exception {
        serve(null);
        app = new DartApp();
        assertTrue(app.idleUntil(() -> logged("Upgrade", "Http response code = 404"), 10_000));
        // The first app is finished and the log cleared so the second start is judged on its own
        // messages.
        app.finish();
        ShadowLog.clear();
        // Answers upgrade.json with a redirect from https to plain http, which the second start
        // must refuse without installing.
        files.server.createContext("/" + DIR + "upgrade.json", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://assets.example/" + DIR + "upgrade.json");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        app = new DartApp();
        assertTrue(app.idleUntil(() -> logged("Upgrade", "redirect from https to http refused"), 10_000));
        assertNull(installIntent(0));
    }

    private Map<String, Object> upgradeArgs(int code, int minCode) {
        Map<String, Object> args = new HashMap<>();
        args.put("code", code);
        args.put("minCode", minCode);
        args.put("md5", md5);
        args.put("url", APK_URL);
        args.put("size", "9 B");
        args.put("title", "t");
        args.put("content", "c");
        args.put("version", "v");
        return args;
    }

    @Test
    public void upgradeAnswersAndDownloadsOnlyForAHigherCode() throws Exception {
        serve(null);
        app = new DartApp();
        // 87 equals the app's own code, so upgrade answers false; 90 answers true and downloads,
        // and minCode 89, above 87, makes the DownloadManager log the download as forced.
        assertEquals(false, app.call(UPGRADER, "upgrade", upgradeArgs(87, 0)).value);
        assertNull(installIntent(1_000));
        assertEquals(true, app.call(UPGRADER, "upgrade", upgradeArgs(90, 89)).value);
        assertNotNull(installIntent(10_000));
        assertTrue(logged("DownloadManager", "forced true"));
        assertEquals("notImplemented", app.call(UPGRADER, "other", null).kind);
    }
}
