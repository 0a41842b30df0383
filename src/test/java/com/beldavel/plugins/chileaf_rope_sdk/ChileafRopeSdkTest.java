/*
 * Runs the chileaf_rope_sdk channel through DartApp against RopeDevice advertisements: scan by
 * name prefix, connect by address, set a mode, start and stop, then read the jumping events, the
 * summary state and the stored sport records. Most tests reach the rope through the scan and
 * connect helpers, since connect answers false without a prior scan. The call helper fails the
 * test on any reply that is not success, and events waits up to ten seconds for a given number of
 * events.
 */
package com.beldavel.plugins.chileaf_rope_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.android.chileaf.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import launcher.DartApp;
import launcher.RopeDevice;

/** The rope jobs on plugins.beldavel.com/chileaf_rope_sdk, played against the rope stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChileafRopeSdkTest {
    private static final String CHANNEL = "plugins.beldavel.com/chileaf_rope_sdk";
    private static final String ROPE = "C0:11:22:33:44:55";
    private DartApp app;

    @Before
    public void setUp() {
        app = new DartApp();
        RopeDevice.advertise(ROPE, "CL-ROPE-01", -55);
        // A second advertiser with a stronger signal but a name outside the CL prefix, so only the
        // prefix filter keeps it out of the scan.
        RopeDevice.advertise("C0:11:22:33:44:66", "Other", -40);
    }

    private Object call(String method, Object arguments) {
        // Up to 10 seconds are allowed for an answer, and the reply text is the assertion message,
        // so a failure shows the error returned.
        DartApp.Reply reply = app.call(CHANNEL, method, arguments, 10_000);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    private List<DartApp.Event> events(String method, int atLeast) {
        // idleUntil runs the looper until the count is reached or ten seconds pass; false fails
        // the test, naming the method.
        assertTrue(method, app.idleUntil(() -> app.events(CHANNEL, method).size() >= atLeast, 10_000));
        return app.events(CHANNEL, method);
    }

    private void scan() {
        call("startScan", Map.of("duration", 10000, "prefixes", List.of("CL")));
        events("scanning", 1);
        // Scanning is stopped before the connect helper uses the device it found.
        call("stopScan", null);
    }

    private void connect() {
        scan();
        // connect answers the integer 1 on success and false otherwise.
        assertEquals(1, call("connect", Map.of("uuid", ROPE)));
    }

    @Test
    public void versions() {
        assertEquals("1.0.3", call("version", null));
        assertEquals(35, call("androidVersionCode", null));
    }

    @Test
    public void scanReportsOnlyTheRopeByPrefix() {
        scan();
        assertEquals(List.of(Map.of("name", "CL-ROPE-01", "uuid", ROPE, "rssi", -55)),
                app.events(CHANNEL, "scanning").get(0).arguments);
    }

    @Test
    public void connectAndDisconnect() {
        // Without a prior scan, connect answers false even for the advertised rope.
        assertEquals(false, call("connect", Map.of("uuid", ROPE)));
        connect();
        assertEquals(Map.of("name", "CL-ROPE-01", "uuid", ROPE), events("connected", 1).get(0).arguments);
        // An address that was never advertised also answers false.
        assertEquals(false, call("connect", Map.of("uuid", "C0:11:22:33:44:99")));
        call("disconnect", null);
        assertEquals(Map.of("name", "CL-ROPE-01", "uuid", ROPE), events("disconnected", 1).get(0).arguments);
        // A connection that fails (Android's status 133, disconnected): the pending connect answers false.
        ShadowBluetoothDevice rope = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ROPE));
        // From here on, each GATT connect to the rope gets a disconnected state with status 133,
        // posted on the main looper instead of a working connection.
        rope.setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> ((ShadowBluetoothGatt)
                Shadow.extract(gatt)).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)));
        assertEquals(false, call("connect", Map.of("uuid", ROPE)));
    }

    @Test
    public void timeModeRealTimeFramesGiveJumpingState() {
        connect();
        call("setTimeMode", Map.of("second", 61));
        call("start", Map.of("mode", 2, "value", 61));
        // Two jumps a second; between the two frames the count-down minutes go from 1 to 0.
        Object second = events("jumpingState", 2).get(1).arguments;
        call("stop", Map.of("mode", 2, "value", 61));
        // Four jumps over two seconds give a speed of 4 / 2 * 60 = 120; the mode 2 is echoed back.
        assertEquals(Map.of("uuid", ROPE, "mode", 2, "count", 4, "times", 2, "speed", 120, "calorie", 4), second);
    }

    @Test
    public void summaryStateMapsTheStatusFrame() {
        connect();
        call("setGoalMode", Map.of("number", 300));
        call("setTimeMode", Map.of("second", 90));
        @SuppressWarnings("unchecked")
        Map<String, Object> state = (Map<String, Object>) call("getSummaryState", null);
        assertEquals(ROPE, state.get("uuid"));
        assertEquals(2, state.get("mode"));
        assertEquals(300, state.get("goalLimit"));
        assertEquals(90, state.get("timeLimit"));
        assertEquals(90, state.get("timeTimes"));
        assertEquals(0, state.get("totalCount"));
        // stamp is compared with the current UTC time and may differ by less than 5.
        assertTrue(Math.abs(((Number) state.get("stamp")).longValue() - DateUtil.getZoneUTC()) < 5);
    }

    @Test
    public void sportRecordsOfADayAndTheHistory() {
        connect();
        long today = DateUtil.getZoneUTC();
        call("setFreeMode", null);
        call("start", null);
        // Three events at two jumps a second make 6 jumps over about three seconds.
        events("jumpingState", 3);
        call("stop", null);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> day = (List<Map<String, Object>>) call("getSportRecords", Map.of("stamp", today));
        assertEquals(1, day.size());
        Map<String, Object> record = new HashMap<>(day.get(0));
        long start = ((Number) record.remove("start")).longValue();
        // end minus start is 3, within a delta of 1.
        assertEquals(3, ((Number) record.remove("end")).longValue() - start, 1);
        assertTrue(start >= today && start <= DateUtil.getZoneUTC());
        assertEquals(Map.of("uuid", ROPE, "count", 6, "times", 3, "speed", 120, "calorie", 7), record);
        // The day before has no records.
        assertEquals(List.of(), call("getSportRecords", Map.of("stamp", today - 86400)));
        // Without a stamp the history entry starts at today / 86400 * 86400, the start of the UTC
        // day, and carries no end or speed.
        assertEquals(List.of(Map.of("uuid", ROPE, "start", (int) (today / 86400 * 86400), "count", 6, "times", 3,
                "calorie", 7)), call("getSportRecords", null));
        call("reset", null);
        // reset clears the stored records.
        assertEquals(List.of(), call("getSportRecords", null));
    }
}
