/*
 * Runs the pose plugin's analysis calls end to end through DartApp, over the same method channel a
 * Dart caller uses, and checks the answers against a scene whose shapes sit at known pixels. setUp
 * opens camera "0", sets person mode and waits for a first person event, so each test starts with
 * analysed frames whose ts values can be passed back to the frame-based calls. Most calls go
 * through call and json, which add the camera id and turn the reply into a map that num walks by
 * key. Expected numbers come from the red block, box 100,80,120,320, and points derived from it.
 */
package com.beldavel.plugins.pose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.libs.mykcv.CvFrame;
import com.beldavel.libs.mykcv.CvFrameMeta;
import com.beldavel.libs.mykcv.MykCvJni;
import com.beldavel.libs.mykcv.RawCvFrame;
import com.beldavel.libs.mykcv.geometry.Rect2d;
import com.beldavel.libs.myknn.rknn.RkJniPool;
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni;
import com.beldavel.plugins.pose.func.AnalyzerContext;
import com.beldavel.plugins.pose.func.FootballFrameAnalyzer;
import com.beldavel.plugins.pose.func.MedballFrameAnalyzer;
import com.beldavel.plugins.pose.func.PersonDetector;
import com.beldavel.plugins.pose.model.DetBoxInput;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorsKt;

import launcher.CameraCommands;
import launcher.DartApp;
import launcher.Rk3588Board;
import shadows.FrameSource;

/**
 * The analysis jobs on the RK3588 stand-in: config modes and the frame calls, through the handler as
 * the launcher joins them, on a scene drawn here: a red person (100,80)-(220,400), a green head-sized
 * block (400,100)-(460,160) and a line of black text, all on white.
 */
@RunWith(RobolectricTestRunner.class)
public class PoseAnalysisTest {
    /**
     * Channel name for method calls; this camera's events arrive on it plus "/camera" and the
     * camera id, as events() builds it.
     */
    private static final String POSE = "plugins.beldavel.com/pose";
    /**
     * The whole 640×480 frame as a left/top/right/bottom JSON rectangle, used as the crop of calls
     * that take one.
     */
    private static final String FULL = "{\"left\":0,\"top\":0,\"right\":640,\"bottom\":480}";
    /**
     * A quad over the whole frame with range 300; the measurement tests below expect frame x to
     * map to x / 640 × 300, e.g. x 100 gives 46.875.
     */
    private static final String AREA = "{\"quad\":{\"tl\":{\"x\":0,\"y\":0},\"tr\":{\"x\":640,\"y\":0},"
            + "\"br\":{\"x\":640,\"y\":480},\"bl\":{\"x\":0,\"y\":480}},\"rtl\":false,\"range\":300,\"offset\":0}";

    /**
     * A fresh folder for each test, holding the scene PNG and the files that calls write; JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DartApp app;
    /**
     * The camera id from create's reply, kept as it came and passed back unchanged in each call
     * and in the event channel name.
     */
    private Object id;

    @Before
    public void setUp() throws Exception {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.RED);
        // fillRect takes a width and height, so the red block covers x 100 to 219 and y 80 to 399,
        // the x, y, w, h that assertPersonBox expects.
        g.fillRect(100, 80, 120, 320);
        g.setColor(Color.GREEN);
        g.fillRect(400, 100, 60, 60);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        // The text's baseline is at y 300 from x 300 in 40-point bold; the ocrEn box from 280,250
        // to 600,320 is set around it.
        g.drawString("HELLO 42", 300, 300);
        g.dispose();
        File scene = new File(tmp.getRoot(), "scene.png");
        ImageIO.write(img, "png", scene);
        // The scene's path reaches FrameSource through this property before DartApp is built;
        // tearDown clears it so it doesn't leak into other test classes.
        System.setProperty(FrameSource.SETTING, scene.getAbsolutePath());
        app = new DartApp();
        // The board and the camera commands are started before any channel call is made.
        Rk3588Board.start(app.activity);
        CameraCommands.start(app);
        // create answers a map whose cameraId is used by every later call and by the event channel
        // name.
        Map<?, ?> created = (Map<?, ?>) app.call(POSE, "create", Map.of("cameraName", "0", "resolution", 480)).value;
        id = created.get("cameraId");
        app.call(POSE, "initialize", Map.of("cameraId", id));
        // Person mode with no boxes; waiting up to 20 s for its first event gives ts() a frame to
        // return, and setUp fails if none comes.
        config("person", List.of());
        assertTrue(app.idleUntil(() -> !events("person").isEmpty(), 20_000));
    }

    @After
    public void tearDown() {
        app.finish();
        System.clearProperty(FrameSource.SETTING);
        // Also clears board.rk3588, which the fallback test sets, so later tests are not run with
        // that setting.
        System.clearProperty("board.rk3588");
    }

    private List<DartApp.Event> events(String method) {
        // Re-read inside idleUntil conditions, so each check sees the events delivered by then.
        return app.events(POSE + "/camera" + id, method);
    }

    private void config(String mode, List<Integer> boxes) {
        // Sends mode and boxes and asserts success; boxes is a flat list in groups of five, an id
        // then left, top, right, bottom, e.g. 1,0,0,640,480 for one full-frame box with id 1, and
        // an empty list sends none.
        assertEquals("success", app.call(POSE, "config",
                Map.of("cameraId", id, "config", Map.of("mode", mode, "boxes", boxes))).kind);
    }

    /** The ts of the newest frame analysed in person mode. */
    private long ts() {
        List<DartApp.Event> e = events("person");
        // The last entry is the newest; ts is read through Number, so an Integer or a Long both
        // work.
        return ((Number) ((Map<?, ?>) e.get(e.size() - 1).arguments).get("ts")).longValue();
    }

    private DartApp.Reply call(String method, Map<String, Object> args) {
        // Copies into a HashMap because Map.of gives an immutable map, then adds the camera id,
        // replacing any cameraId already in args.
        Map<String, Object> a = new HashMap<>(args);
        a.put("cameraId", id);
        return app.call(POSE, method, a);
    }

    /** The reply's value, a JSON string read as a map. */
    private Map<?, ?> json(String method, Map<String, Object> args) {
        DartApp.Reply r = call(method, args);
        // The reply's toString is the failure message, so a failed call shows its error code.
        assertEquals(r.toString(), "success", r.kind);
        // A value that is already a map is used as is; a string is parsed by Gson, whose untyped
        // numbers come back as Double, which num reads through Number.
        return r.value instanceof Map ? (Map<?, ?>) r.value : new Gson().fromJson((String) r.value, Map.class);
    }

    /**
     * Walks a path of keys through nested maps and lists, parsing the key as an index wherever the
     * current value is a List; e.g. num(r, "boxes", "0", "pose", "1") reads r.boxes[0].pose[1].
     * The end value must be a Number or the cast throws.
     */
    private static double num(Object map, String... keys) {
        Object o = map;
        for (String k : keys) {
            o = o instanceof List ? ((List<?>) o).get(Integer.parseInt(k)) : ((Map<?, ?>) o).get(k);
        }
        return ((Number) o).doubleValue();
    }

    private void assertPersonBox(Object box) {
        assertEquals(100, num(box, "x"), 0.5);
        assertEquals(80, num(box, "y"), 0.5);
        assertEquals(120, num(box, "w"), 0.5);
        assertEquals(320, num(box, "h"), 0.5);
    }

    @Test
    public void configModesStreamTheirEvents() {
        // The person event that setUp waited for carries persons, whose first box is the red
        // block.
        assertPersonBox(((Map<?, ?>) ((List<?>) ((Map<?, ?>) events("person").get(0).arguments).get("persons")).get(0)).get("box"));
        // Pairs of config mode and the event method it streams; fhb answers with fhb-person
        // events, the others with their own name.
        String[][] modes = {{"pose17", "pose17"}, {"fhb", "fhb-person"}, {"bhf-track", "bhf-track"},
                {"bp-track", "bp-track"}, {"multi-pose", "multi-pose"}, {"volleyball", "volleyball"},
                {"football", "football"}, {"sar", "sar"}};
        for (String[] m : modes) {
            // Each mode gets one full-frame box with id 1 and has 20 s to produce an event; the
            // event name is the assertion message.
            config(m[0], List.of(1, 0, 0, 640, 480));
            assertTrue(m[1], app.idleUntil(() -> !events(m[1]).isEmpty(), 20_000));
        }
        // the nose of the person at fixed fractions of its box, in frame pixels
        List<?> pose = (List<?>) ((Map<?, ?>) events("pose17").get(0).arguments).get("pose");
        // x 160 is the box centre, 100 + 120 / 2; y 105.6 is 80 + 0.08 × 320; both within one
        // pixel.
        assertEquals(160, ((Number) pose.get(0)).doubleValue(), 1);
        assertEquals(105.6, ((Number) pose.get(1)).doubleValue(), 1);
        // bp-track events list tracks; the first track's body box is the red block.
        Map<?, ?> track = (Map<?, ?>) ((List<?>) ((Map<?, ?>) events("bp-track").get(0).arguments).get("tracks")).get(0);
        assertPersonBox(((Map<?, ?>) track.get("body")).get("box"));
    }

    @Test
    public void medballStreamsOnlyWithExactlyTwoBoxes() {
        // One box: medball needs two, so 2 s of idling must bring no medball event.
        config("medball", List.of(1, 0, 0, 320, 480));
        app.idleFor(2_000);
        assertTrue(events("medball").isEmpty());
        // Two boxes, ids 1 and 2, the left and right halves of the frame; events must now arrive
        // within 20 s.
        config("medball", List.of(1, 0, 0, 320, 480, 2, 320, 0, 640, 480));
        assertTrue(app.idleUntil(() -> !events("medball").isEmpty(), 20_000));
    }

    @Test
    public void detectPosesGivesKeypointsOfTheBox() {
        // detectPoses takes a frame ts and flat boxes; the answer's first box keeps tid 7 and
        // carries the same nose point as pose17.
        Map<?, ?> r = json("detectPoses", Map.of("ts", ts(), "boxes", List.of(7, 0, 0, 640, 480)));
        assertEquals(7, num(r, "boxes", "0", "tid"), 0);
        assertEquals(160, num(r, "boxes", "0", "pose", "0"), 1);
        assertEquals(105.6, num(r, "boxes", "0", "pose", "1"), 1);
        // ML Kit's input is padded with grey, which is no region
        Map<?, ?> ml = json("detectPoses", Map.of("ts", ts(), "boxes", List.of(7, 0, 0, 640, 480), "useMlkit", true));
        assertEquals(160, num(ml, "boxes", "0", "pose", "0"), 1);
        assertEquals(105.6, num(ml, "boxes", "0", "pose", "1"), 1);
    }

    @Test
    public void detectPersonGivesThePersonBox() {
        // The newest person frame's ts; detectPerson answers a persons list whose first box is the
        // red block.
        assertPersonBox(((Map<?, ?>) ((List<?>) json("detectPerson", Map.of("ts", ts())).get("persons")).get(0)).get("box"));
    }

    @Test
    public void detectRopeAndBackhandFindBothHands() {
        // input is a JSON string, not a map: tracker id 1 cropped to the whole frame.
        String input = "{\"tid\":1,\"crop\":" + FULL + "}";
        for (String m : new String[]{"detectRope", "detectBackhand"}) {
            // Each method writes its picture into the temporary folder under its own name and must
            // find two boxes.
            List<?> boxes = (List<?>) json(m, Map.of("ts", ts(), "input", input, "path", tmp.getRoot() + "/" + m + ".jpg")).get("boxes");
            assertEquals(m, 2, boxes.size());
        }
    }

    @Test
    public void detectPoleAndEyePatchGiveTheRegions() {
        // detectPole writes pole.jpg and must find two regions in the scene.
        assertEquals(2, ((List<?>) json("detectPole", Map.of("ts", ts(), "path", tmp.getRoot() + "/pole.jpg")).get("dets")).size());
        // The eyes sit 24 pixels either side of the nose x 160, at y 105, with leftEye at the
        // larger x; the first patch's box must be the red block.
        Map<?, ?> r = json("detectEyePatch", Map.of("ts", ts(), "input", "{\"crop\":" + FULL
                + ",\"leftEye\":{\"x\":184,\"y\":105},\"rightEye\":{\"x\":136,\"y\":105}}"));
        assertPersonBox(((Map<?, ?>) ((List<?>) r.get("patches")).get(0)).get("box"));
    }

    @Test
    public void measureJumpTouchRatesTheRaisedHand() {
        // One frame ts serves as the box's frame and as the ts the answer must echo.
        long ts = ts();
        File crop = new File(tmp.getRoot(), "touch.png");
        // btm and up make a vertical line at the box centre x 160 from the frame's bottom to its
        // top; bid 3, one full-frame box and cropPath go in as a single JSON string.
        Map<?, ?> r = json("measureJumpTouch", Map.of("input", "{\"bid\":3,\"btm\":{\"x\":160,\"y\":480},\"up\":{\"x\":160,\"y\":0},"
                + "\"boxes\":[{\"ts\":" + ts + ",\"crop\":" + FULL + "}],\"cropPath\":\"" + crop + "\"}"));
        assertEquals(ts, (long) num(r, "ts"));
        // The ratio must exceed 0.8, and the crop picture must have been written to cropPath.
        assertTrue(num(r, "ratio") > 0.8);
        assertTrue(crop.isFile());
    }

    @Test
    public void sarBoxesStreamSarEvents() {
        // A version "1" area with one box, bid 1, over the whole frame, whose area is the
        // full-frame quad.
        String area = "{\"ver\":\"1\",\"boxes\":[{\"bid\":1,\"rect\":" + FULL + ",\"cut\":0,\"area\":" + AREA + "}]}";
        assertEquals("success", call("setSarArea", Map.of("area", area)).kind);
        config("sar", List.of());
        // More than one sar event must arrive; the newest one's ts is the frame startSarBox is
        // started from.
        assertTrue(app.idleUntil(() -> events("sar").size() > 1, 20_000));
        List<DartApp.Event> sar = events("sar");
        Object ts = ((Map<?, ?>) sar.get(sar.size() - 1).arguments).get("ts");
        DartApp.Reply started = call("startSarBox", Map.of("ts", ts, "bids", List.of(1)));
        assertEquals(started.toString(), "success", started.kind);
        // Some sar event must then carry a non-empty results list; events before the start carry
        // empty ones.
        assertTrue(app.idleUntil(() -> events("sar").stream().anyMatch(e -> !((List<?>) ((Map<?, ?>) e.arguments).get("results")).isEmpty()), 20_000));
        assertEquals("success", call("stopSarBox", Map.of("bids", List.of(1))).kind);
        // After box 1 is stopped, startSarBox without bids is refused with ARG_001.
        assertEquals("ARG_001", call("startSarBox", Map.of("ts", ts())).code);
    }

    @Test
    public void sarBoardCalls() {
        Map<?, ?> boards = json("detectSarBoards", Map.of("ts", ts()));
        // detectSarBoards' first detection is the red block.
        assertPersonBox(((Map<?, ?>) ((List<?>) boards.get("dets")).get(0)).get("box"));
        // crop and box are JSON strings, box being the red block's corners; recogSarBlob must
        // answer code 0 with seven lines.
        Map<?, ?> blob = json("recogSarBlob", Map.of("ts", ts(), "crop", FULL,
                "box", "{\"left\":100,\"top\":80,\"right\":220,\"bottom\":400}", "path", tmp.getRoot() + "/blob.jpg"));
        assertEquals(0, num(blob, "code"), 0);
        assertEquals(7, ((List<?>) blob.get("lines")).size());
        File board = new File(tmp.getRoot(), "board.jpg");
        // cropSarBoard answers the path it was given and must have written the file there.
        assertEquals(board.getPath(), call("cropSarBoard", Map.of("ts", ts(), "area", AREA, "path", board.getPath())).value);
        assertTrue(board.isFile());
    }

    @Test
    public void measureJumpAndShoeMeasureTheHeelAndToe() {
        long ts = ts();
        // The same ts for all four start and end times and for the single box, so measureJump
        // works on one frame.
        Map<?, ?> jump = json("measureJump", Map.of("input", "{\"area\":" + AREA + ",\"hipStartTs\":" + ts + ",\"ankleStartTs\":" + ts
                + ",\"ankleEndTs\":" + ts + ",\"hipEndTs\":" + ts + ",\"boxes\":[{\"ts\":" + ts + ",\"roi\":[0,0,640,480]}]}"));
        // the heel is the shoe's bottom left corner, x 100 of 640 on a 300 ruler
        assertEquals(46.875, num(jump, "heelDist"), 0.5);
        // measureShoe gets a fresh ts() and the same quad; its toe is the block's right edge, x
        // 220, so 220 / 640 × 300 = 103.125.
        Map<?, ?> shoe = json("measureShoe", Map.of("input", "{\"ts\":" + ts() + ",\"roi\":[0,0,640,480]}", "area", AREA));
        assertEquals(103.125, num(shoe, "toeDist"), 0.5);
    }

    @Test
    public void recogJumpMatAndCropJumpArea() {
        // recogJumpMat writes mat.jpg and must answer code 0 and an area whose quad's bottom-right
        // x is 220, the red block's right edge, with 29 marks.
        Map<?, ?> mat = json("recogJumpMat", Map.of("ts", ts(), "path", tmp.getRoot() + "/mat.jpg"));
        assertEquals(0, num(mat, "code"), 0);
        assertEquals(220, num(mat, "area", "quad", "br", "x"), 0.5);
        assertEquals(29, ((List<?>) ((Map<?, ?>) mat.get("area")).get("marks")).size());
        File crop = new File(tmp.getRoot(), "area.jpg");
        // cropJumpArea, like cropSarBoard, answers the given path and writes the file.
        assertEquals(crop.getPath(), call("cropJumpArea", Map.of("ts", ts(), "area", AREA, "path", crop.getPath())).value);
        assertTrue(crop.isFile());
    }

    @Test
    public void ocrEnReadsTheText() {
        // Box id 5 from 280,250 to 600,320 encloses the drawn text; the answer is a string that
        // must contain HELLO.
        DartApp.Reply r = call("ocrEn", Map.of("ts", ts(), "boxes", List.of(5, 280, 250, 600, 320)));
        assertEquals(r.toString(), "success", r.kind);
        assertTrue(r.value.toString(), ((String) r.value).contains("HELLO"));
    }

    @Test
    public void poseBoxOutsideTheFrameStillTakesThePicture() {
        // The pose box runs from x 700 to 800, to the right of the 640-wide frame.
        config("pose", List.of(1, 700, 0, 800, 480));
        File pic = new File(tmp.getRoot(), "pic.jpg");
        // takePicture gets a 10 s timeout and must still succeed and write the file with that box
        // configured.
        DartApp.Reply r = app.call(POSE, "takePicture", Map.of("cameraId", id, "path", pic.getPath()), 10_000);
        assertEquals(r.toString(), "success", r.kind);
        assertTrue(pic.isFile());
    }

    @Test
    public void aTsWithNoFrameIsCam003() {
        // 12345 is a ts with no frame behind it; the answer is the error code CAM_003.
        assertEquals("CAM_003", call("detectPerson", Map.of("ts", 12345)).code);
    }

    @Test
    public void personFallsBackToNanoDetOffTheRk3588() {
        // The app from setUp is finished before the properties change, and setUpAgain builds a new
        // one under them.
        app.finish();
        // With this property false and ro.board.platform overridden, person detection must still
        // find the red block, and getMyknnInfo's answer must not contain the board name checked in
        // it.
        System.setProperty("board.rk3588", "false");
        org.robolectric.shadows.ShadowSystemProperties.override("ro.board.platform", "");
        setUpAgain();
        assertPersonBox(((Map<?, ?>) ((List<?>) ((Map<?, ?>) events("person").get(0).arguments).get("persons")).get(0)).get("box"));
        assertFalse(json("getMyknnInfo", Map.of()).toString().contains("rk3588"));
    }

    /**
     * Reads a private field by name; getDeclaredField does not search superclasses, so a field
     * declared in one throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void closedAnalyzersHoldNoModels() throws Exception {
        // the analyzers' launched work waits in queued until the test runs it
        BlockingQueue<Runnable> queued = new LinkedBlockingQueue<>();
        // The scope's dispatcher wraps queued::add, so each launched coroutine step becomes a
        // Runnable in queued that runs when the loop below polls it; the other two dispatchers are
        // the real Default and IO.
        AnalyzerContext ctx = new AnalyzerContext(app.activity, app.activity.getFlutterEngine().getDartExecutor(),
                CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(queued::add)), Dispatchers.getDefault(), Dispatchers.getIO());
        // A frame read straight from the scene PNG and converted to RGB, with meta (1, 0, 640,
        // 480), not taken from the camera.
        CvFrame frame = new RawCvFrame(new CvFrameMeta(1, 0, 640, 480),
                MykCvJni.imread(new File(tmp.getRoot(), "scene.png").getPath()).toRGB());
        // a frame launched before close reaches load after it
        MedballFrameAnalyzer medball = new MedballFrameAnalyzer(ctx);
        // Two boxes, as the streaming test shows medball needs, so analyze gets as far as loading
        // its model.
        medball.setBoxes(List.of(new DetBoxInput(1, new Rect2d(0, 0, 320, 480)), new DetBoxInput(2, new Rect2d(320, 0, 640, 480))));
        CountDownLatch latch = new CountDownLatch(1);
        // analyze only queues its work here; close then runs before any of it.
        medball.analyze(frame, latch, new DartMessenger(ctx.getMessenger(), 0, new Handler(Looper.getMainLooper())));
        medball.close();
        // Runs queued work on this thread until the latch reaches zero or 20 s pass; poll waits at
        // most 100 ms, so the deadline is rechecked.
        for (long end = System.currentTimeMillis() + 20_000; latch.getCount() > 0 && System.currentTimeMillis() < end; ) {
            Runnable r = queued.poll(100, TimeUnit.MILLISECONDS);
            if (r != null) r.run();
        }
        assertEquals(0, latch.getCount());
        // The load that ran after close must have left mMedballJni null.
        assertNull(field(medball, "mMedballJni"));
        // close destroys the person model and closes the small ball pool
        PersonDetector person = new PersonDetector(ctx);
        // runBlocking runs doDetect to its end, which leaves the person model in mPsnJni for the
        // reflection to read.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> person.doDetect(frame, c));
        RkYOLOv8Jni psn = (RkYOLOv8Jni) field(person, "mPsnJni");
        // forward finds something in the scene before close and nothing after it.
        assertFalse(psn.forward(frame.rgb()).isEmpty());
        person.close();
        assertTrue(psn.forward(frame.rgb()).isEmpty());
        FootballFrameAnalyzer football = new FootballFrameAnalyzer(ctx);
        // load fills mBall64JniPool; after close, acquire gives null.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> football.load(c));
        RkJniPool<?> pool = (RkJniPool<?>) field(football, "mBall64JniPool");
        football.close();
        assertNull(pool.acquire());
        frame.release();
    }

    /**
     * Reruns setUp after the first app is finished, rewriting scene.png in the same folder; its
     * checked exceptions are wrapped because the calling test declares none.
     */
    private void setUpAgain() {
        try {
            setUp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
