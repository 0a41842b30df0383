/*
 * Exercises the pose channel's face jobs on a simulated RK3588 board: model listing and download,
 * face embeddings, building and caching face indexes, searches by photo and by crops of live
 * camera frames, and the RkJniPool handle pool. Test photos are red shapes on black drawn by
 * photo. store embeds two of them through calcFaceEmbed, writes meta.json beside them and returns
 * the JSON input that loadFaceIndex and loadExamFaceIndex take. Searches then name an index by its
 * metaMd5. The temporary folder holds both the pictures and the faces root, and tearDown ends the
 * app and clears the frame source setting so camera frames do not carry into another test.
 */
package com.beldavel.plugins.pose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldavel.libs.myknn.rknn.RkJniPool;
import com.beldavel.libs.myknn.rknn.RkModelFiles;
import com.beldavel.libs.myknn.rknn.RkModelMeta;
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;

import launcher.CameraCommands;
import launcher.DartApp;
import launcher.LocalFiles;
import launcher.Rk3588Board;
import shadows.FrameSource;

/**
 * The model download and face jobs through the handler, on the RK3588 stand-in. Faces are solid
 * shapes on black (the NPU stand-in's plain rule): a ring (user 1), a cross (user 2) and an X that
 * is in no store; their grey embeddings differ (cosine below 0.35) and a shape matches itself.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceJobsTest {
    private static final String POSE = "plugins.beldavel.com/pose";
    private static final Gson GSON = new Gson();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DartApp app;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("faces");
        app = new DartApp();
        // The board is started against this activity before any call, so getMyknnInfo reports
        // rk3588.
        Rk3588Board.start(app.activity);
    }

    @After
    public void tearDown() {
        app.finish();
        // The frame source is a system property, which outlives the test, so it is cleared here.
        System.clearProperty(FrameSource.SETTING);
    }

    /** A 200x200 picture, black but for the shape's pixels (x, y in 0..1 of a 120x120 box) in red. */
    private File photo(String name, BiPredicate<Double, Double> shape) throws Exception {
        // Shapes are sampled at pixel centres, pixel x mapping to (x + 0.5) / 120, and each hit is
        // drawn 40 pixels in from the top left, which centres the 120-pixel box in the 200x200
        // picture.
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                if (shape.test((x + 0.5) / 120, (y + 0.5) / 120)) {
                    img.setRGB(40 + x, 40 + y, 0xdc1e1e);
                }
            }
        }
        File f = new File(tmp.getRoot(), name + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    private File ring() throws Exception {
        // A border 15% wide, 18 of the 120 pixels, on each side.
        return photo("ring", (x, y) -> x < .15 || x > .85 || y < .15 || y > .85);
    }

    private File cross() throws Exception {
        // Two bars through the centre, each 24 pixels wide.
        return photo("cross", (x, y) -> Math.abs(x - .5) < .1 || Math.abs(y - .5) < .1);
    }

    private File ex() throws Exception {
        // Both diagonals, each band within 0.1 of x = y or x + y = 1.
        return photo("x", (x, y) -> Math.abs(x - y) < .1 || Math.abs(x + y - 1) < .1);
    }

    private DartApp.Reply call(String method, Map<String, ?> args) {
        return app.call(POSE, method, args);
    }

    private static JsonObject json(DartApp.Reply reply) {
        assertEquals(reply.toString(), "success", reply.kind);
        // The reply value is a JSON string; success here is only the channel's kind, while the
        // job's own outcome is the success field inside.
        return GSON.fromJson((String) reply.value, JsonObject.class);
    }

    /** Embeds the ring and the cross into store/h-3 under the two ids, writes its meta.json; the input of the store. */
    private String store(String idKey, String id1, String id2, String metaMd5) throws Exception {
        File store = new File(root, "store/h-3");
        String[] ids = {id1, id2};
        File[] photos = {ring(), cross()};
        JsonArray embeds = new JsonArray();
        for (int i = 0; i < 2; i++) {
            // User ids share bucket 0 while exam ids get a bucket named by the id, so user 1
            // embeds to embed/0/1.embed and exam id u1 to embed/u1/u1.embed.
            String bucket = idKey.equals("userId") ? "0" : ids[i];
            File embed = new File(store, "embed/" + bucket + "/" + ids[i] + ".embed");
            JsonObject res = json(call("calcFaceEmbed",
                    Map.of("photoPath", photos[i].getPath(), "embedPath", embed.getPath())));
            assertTrue(res.toString(), res.get("success").getAsBoolean());
            // Each embedding file is 2048 bytes.
            assertEquals(2048, embed.length());
            JsonObject e = new JsonObject();
            e.addProperty(idKey, ids[i]);
            e.addProperty("photo", photos[i].getName());
            e.addProperty("ptMd5", "p");
            e.addProperty("emMd5", "e");
            embeds.add(e);
        }
        // User stores belong to orgId 5 and exam stores to pkgId k; the same owner goes into
        // meta.json and into the returned input.
        String owner = idKey.equals("userId") ? "\"orgId\":5" : "\"pkgId\":\"k\"";
        Files.write(new File(store, "meta.json").toPath(), ("{" + owner + ",\"facesHash\":\"h\",\"faceVer\":3,\"embeds\":"
                + embeds + "}").getBytes(StandardCharsets.UTF_8));
        // The metaMd5 given here names the index, written as index/<metaMd5>.idx and .json under
        // the root, and searches pass the same name.
        return "{\"rootFolder\":\"" + root.getPath() + "\"," + owner
                + ",\"facesHash\":\"h\",\"faceVer\":3,\"metaMd5\":\"" + metaMd5 + "\"}";
    }

    private Map<String, Object> search(File photo, String md5) {
        return Map.of("path", photo.getPath(), "metaMd5", md5);
    }

    @Test
    public void myknnInfoAndModelFetch() throws Exception {
        JsonObject info = json(call("getMyknnInfo", null));
        assertEquals("rk3588", info.get("platform").getAsString());
        assertEquals(app.activity.getCacheDir().getAbsolutePath(), info.get("cacheDir").getAsString());
        assertEquals(3, info.get("faceVer").getAsInt());
        JsonArray models = info.getAsJsonArray("rknnModels");
        assertEquals(23, models.size());
        // two models are not in the cache: one is served with other bytes than its md5, one not at all
        File files = tmp.newFolder("files");
        File bad = null;
        // Deletes the first two cached models; bad ends as the second, the one served with the
        // wrong bytes.
        for (int i = 0; i < 2; i++) {
            JsonObject model = models.get(i).getAsJsonObject().getAsJsonObject("model");
            bad = new File(app.activity.getCacheDir(), model.get("relPath").getAsString());
            assertTrue(bad.delete());
        }
        String url = models.get(1).getAsJsonObject().getAsJsonObject("model").get("url").getAsString();
        File served = new File(files, url.substring("https://".length()));
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "not the model".getBytes(StandardCharsets.UTF_8));
        LocalFiles local = LocalFiles.serve(files);
        try {
            JsonObject done = json(call("fetchMyknnModels", Map.of("jobId", 7)));
            assertEquals(7, done.get("jobId").getAsInt());
            assertEquals(23, done.get("proc").getAsInt());
            // All 23 are processed and both missing models fail, yet progress reaches 1.0 and one
            // progress event per model arrives on the /device channel.
            assertEquals(2, done.get("fail").getAsInt());
            assertEquals(1.0, done.get("progress").getAsDouble(), 1e-9);
            assertTrue(app.idleUntil(() -> app.events(POSE + "/device", "progress").size() == 23, 5_000));
            assertFalse(bad.exists());
            // A failed download leaves neither the model file nor its .part file.
            assertFalse(new File(bad.getPath() + ".part").exists());
        } finally {
            // The local server is stopped even when an assertion fails.
            local.stop();
        }
    }

    @Test
    public void fetchOffTheBoardAnswersTheJobIdAlone() {
        // On another board platform the fetch answers only its job id with total 0; a call without
        // jobId is an ARG_001 error.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.board.platform", "rk3399");
        JsonObject done = json(call("fetchMyknnModels", Map.of("jobId", 9)));
        assertEquals(9, done.get("jobId").getAsInt());
        assertEquals(0, done.get("total").getAsInt());
        assertEquals("ARG_001", call("fetchMyknnModels", Map.of()).code);
    }

    @Test
    public void embedIndexAndSearch() throws Exception {
        String input = store("userId", "1", "2", "m1");
        // loadFaceIndex answers 1 when it builds the index, 3 when called again in the same app,
        // and 2 when a fresh app reads it from the cached files.
        assertEquals(1, call("loadFaceIndex", Map.of("input", input)).value);
        assertTrue(new File(root, "index/m1.idx").isFile());
        assertTrue(new File(root, "index/m1.json").isFile());
        assertEquals(3, call("loadFaceIndex", Map.of("input", input)).value);

        File same = new File(tmp.getRoot(), "same.png");
        Files.copy(ring().toPath(), same.toPath());
        JsonObject found = json(call("searchFace", search(same, "m1")));
        assertTrue(found.toString(), found.get("success").getAsBoolean());
        JsonObject first = found.getAsJsonArray("matches").get(0).getAsJsonObject();
        assertEquals(1, first.get("userId").getAsLong());
        // An identical picture scores above 0.99 and is the only match; the cross, below 0.35
        // against the ring, is not returned.
        assertTrue(first.get("score").getAsFloat() > 0.99f);
        assertEquals(1, found.getAsJsonArray("matches").size());

        JsonObject none = json(call("searchFace", search(ex(), "m1")));
        // The X is in no store, so the job reports failure with no matches while the channel reply
        // is still success.
        assertFalse(none.get("success").getAsBoolean());
        assertEquals(0, none.getAsJsonArray("matches").size());

        // another start loads the index from its cache
        app.finish();
        // A fresh DartApp starts without the loaded index but finds the files still under root.
        app = new DartApp();
        assertEquals(2, call("loadFaceIndex", Map.of("input", input)).value);
        assertEquals(1, json(call("searchFace", search(same, "m1"))).getAsJsonArray("matches")
                .get(0).getAsJsonObject().get("userId").getAsLong());
    }

    @Test
    public void aCorruptCachedIndexIsRebuilt() throws Exception {
        String input = store("userId", "1", "2", "m1");
        assertEquals(1, call("loadFaceIndex", Map.of("input", input)).value);
        // Three junk bytes in place of the index make the next start rebuild it, answering 1 and
        // not 2.
        Files.write(new File(root, "index/m1.idx").toPath(), new byte[]{1, 2, 3});
        app.finish();
        app = new DartApp();
        assertEquals(1, call("loadFaceIndex", Map.of("input", input)).value);
        assertEquals(2, json(call("searchFace", search(cross(), "m1"))).getAsJsonArray("matches")
                .get(0).getAsJsonObject().get("userId").getAsLong());
    }

    @Test
    public void errorsTheHandlerAnswers() throws Exception {
        // A missing photoPath gives ARG_001, an all-black picture finds no face and gives a failed
        // result, and a missing photo file gives FACE_001.
        assertEquals("ARG_001", call("calcFaceEmbed", Map.of("embedPath", root + "/e.embed")).code);
        JsonObject noFace = json(call("calcFaceEmbed",
                Map.of("photoPath", photo("blank", (x, y) -> false).getPath(), "embedPath", root + "/e.embed")));
        assertFalse(noFace.get("success").getAsBoolean());
        assertEquals("FACE_001", call("calcFaceEmbed",
                Map.of("photoPath", root + "/missing.png", "embedPath", root + "/e.embed")).code);
        // an index never loaded: the search answers a failed result naming it
        JsonObject unknown = json(call("searchFace", search(ring(), "never")));
        assertFalse(unknown.get("success").getAsBoolean());
        assertTrue(unknown.get("msg").getAsString().contains("[never]"));
        // With a missing photo the search is a FACE_003 error instead of a failed result.
        assertEquals("FACE_003", call("searchFace", search(new File(root, "missing.png"), "never")).code);
        // No store was written for facesHash none, which gives FACE_002.
        assertEquals("FACE_002", call("loadFaceIndex", Map.of("input", "{\"rootFolder\":\"" + root
                + "\",\"orgId\":1,\"facesHash\":\"none\",\"faceVer\":3,\"metaMd5\":\"m9\"}")).code);
    }

    @Test
    public void examIndexAndSearch() throws Exception {
        String input = store("usrId", "u1", "u2", "e1");
        assertEquals(1, call("loadExamFaceIndex", Map.of("input", input)).value);
        JsonObject found = json(call("searchExamFace", search(cross(), "e1")));
        // Exam matches carry usrId as a string, and the cross belongs to u2.
        assertEquals("u2", found.getAsJsonArray("matches").get(0).getAsJsonObject().get("usrId").getAsString());
    }

    @Test
    public void cropsOfLiveFramesSavedAndSearched() throws Exception {
        String faces = store("userId", "1", "2", "m1");
        assertEquals(1, call("loadFaceIndex", Map.of("input", faces)).value);
        String exam = store("usrId", "u1", "u2", "e1");
        assertEquals(1, call("loadExamFaceIndex", Map.of("input", exam)).value);
        // the camera sees the ring, scaled to its 640x480 frames
        System.setProperty(FrameSource.SETTING, ring().getPath());
        CameraCommands.start(app);
        DartApp.Reply created = call("create", Map.of("cameraName", "0", "resolution", 480));
        Object id = ((Map<?, ?>) created.value).get("cameraId");
        call("initialize", Map.of("cameraId", id));
        assertTrue(app.idleUntil(() -> !app.events(POSE + "/camera" + id, "initialized").isEmpty(), 10_000));

        // The crop box 80..560 by 0..480 is the centred 480x480 square of a 640x480 frame; ts and
        // the quality digit are filled per crop, so ts 1 gets quality 0.1.
        String meta = "{\"ts\":%d,\"tid\":4,\"crop\":{\"left\":80,\"top\":0,\"right\":560,\"bottom\":480},"
                + "\"quality\":0.%d,\"cross\":false}";
        String path = new File(root, "crop.jpg").getPath();
        Map<String, Object> one = Map.of("cameraId", id, "meta", String.format(meta, 1, 1), "path", path);
        // once the first frames are queued, the crop added is saved
        assertTrue(app.idleUntil(() -> "success".equals(call("addFaceCrop", one).kind)
                && path.equals(call("saveFaceCrop", one).value), 10_000));
        // The saved crop is scaled to 200 pixels wide.
        assertEquals(200, ImageIO.read(new File(path)).getWidth());
        // A second save of the same crop answers null.
        assertNull(call("saveFaceCrop", one).value);
        // the track's best crop is also kept apart, once
        assertEquals(path, call("saveRetainFaceCrop", one).value);
        assertNull(call("saveRetainFaceCrop", one).value);
        for (int ts = 2; ts <= 3; ts++) {
            // Crops at ts 2 and 3 join track 4 without a path.
            assertEquals("success", call("addFaceCrop", Map.of("cameraId", id, "meta", String.format(meta, ts, ts))).kind);
        }

        Map<String, Object> args = new HashMap<>(Map.of("cameraId", id, "tid", 4, "ts", 2, "metaMd5s", "m1"));
        // The crop of track 4 at ts 2, searched in index m1, finds user 1, the ring.
        JsonObject found = json(call("searchFaceCrop", args));
        assertEquals(1, found.getAsJsonArray("matches").get(0).getAsJsonObject().get("userId").getAsLong());
        args.put("ts", 3);
        // The list still resolves with spaces, a repeated name and a trailing comma.
        args.put("metaMd5s", " e1, e1,");
        found = json(call("searchExamFaceCrop", args));
        assertEquals("u1", found.getAsJsonArray("matches").get(0).getAsJsonObject().get("usrId").getAsString());
        // The same arguments on searchFaceCrop answer an empty string.
        assertEquals("", call("searchFaceCrop", args).value);
    }

    /** A model handle's tag with and without its handle, and a pool closed while a caller waits. */
    @Test
    public void rkHandleTagAndPoolClosedWhileWaiting() throws Exception {
        String model = tmp.newFile("m.rknn").getPath();
        RkModelMeta meta = RkModelFiles.INSTANCE.getYolov8n_640x384();
        RkYOLOv8Jni jni = new RkYOLOv8Jni(model, meta);
        // While the handle lives, its tag ends in four hex digits; after destroy the suffix is 0.
        assertTrue(jni.tag(), jni.tag().matches("RkYOLOv8Jni-[0-9a-f]{4}"));
        jni.destroy();
        assertEquals("RkYOLOv8Jni-0", jni.tag());

        // Two acquires succeed on this pool, so a third, on the waiter thread, blocks.
        RkJniPool<RkYOLOv8Jni> pool = new RkJniPool<>(new RkYOLOv8Jni(model, meta), 1);
        pool.acquire();
        pool.acquire();
        // Starting from none lets the final check tell a null answer from an acquire that never
        // returned.
        Object[] got = {"none"};
        Thread waiter = new Thread(() -> got[0] = pool.acquire());
        // A daemon thread, so a waiter that never wakes cannot keep the JVM running.
        waiter.setDaemon(true);
        waiter.start();
        // Polls until the waiter is blocked inside acquire, so close happens during the wait and
        // not before it.
        while (waiter.getState() != Thread.State.WAITING && waiter.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        pool.close();
        waiter.join(5_000);
        assertFalse(waiter.isAlive());
        // close wakes the waiter, and its acquire answers null.
        assertNull(got[0]);
    }
}
