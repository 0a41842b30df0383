/*
 * Exercises the ble_manager channel through DartApp calls and events, with BleDevices supplying
 * advertisements and injecting scan failures. setUp builds a fresh app and device set for each
 * test; the adapter first reports disabled, so tests that scan call enable first. The tests cover
 * scan filtering and timing, refusal of a second scan, failures and the adapter going off, how
 * lookFor picks a device, and the text printed by ByteTestKt.main.
 */
package com.beldavel.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.BleDevices;
import launcher.DartApp;

/** The ble_manager channel, as the launcher drives it, with stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MANAGER = "plugins.beldavel.com/ble_manager";

    private DartApp app;
    private BleDevices ble;

    @Before
    public void setUp() {
        app = new DartApp();
        ble = new BleDevices();
    }

    @Test
    public void adapterSwitchesAndReportsTheSdk() {
        // enable and disable each answer true and flip what isEnabled reports.
        assertEquals(false, app.call(MANAGER, "isEnabled", null).value);
        assertEquals(true, app.call(MANAGER, "enable", null).value);
        assertEquals(true, app.call(MANAGER, "isEnabled", null).value);
        assertEquals(true, app.call(MANAGER, "disable", null).value);
        assertEquals(false, app.call(MANAGER, "isEnabled", null).value);
        assertEquals(35, app.call(MANAGER, "androidVersionCode", null).value);
    }

    @Test
    public void scanReportsFilteredDevicesAndStopsAfterDiscoverSeconds() {
        app.call(MANAGER, "enable", null);
        // Complete 16-bit service list FFE0, then the name "ABCD".
        ble.advertise("AA:BB:CC:00:00:01", "ABCD", -55, BleDevices.hex("0303E0FF 050941424344"));
        ble.advertise("AA:BB:CC:00:00:02", "OTHER", -40, null);
        // The FFE0 filter passes only the first device, whose record lists that service; OTHER has
        // no record and is never reported. discoverSeconds 1 bounds the scan.
        Map<String, Object> args = Map.of("serviceUUIDs", List.of("FFE0"),
                "options", Map.of("discoverSeconds", 1, "reportDelay", 0));
        assertEquals("success", app.call(MANAGER, "startScan", args).kind);
        // While a scan runs, both a second startScan and a lookFor are rejected with
        // DUPLICATE_SCANNING.
        assertEquals("DUPLICATE_SCANNING", app.call(MANAGER, "startScan", args).code);
        assertEquals("DUPLICATE_SCANNING", app.call(MANAGER, "lookFor", Map.of()).code);
        assertEquals(true, app.call(MANAGER, "isScanning", null).value);

        // The stopScan event marks the end of the one-second scan; the discovered event carries
        // the raw record as space-separated upper-case hex bytes.
        assertTrue(app.idleUntil(() -> !app.events(MANAGER, "stopScan").isEmpty(), 5000));
        List<DartApp.Event> found = app.events(MANAGER, "discovered");
        assertEquals(1, found.size());
        assertEquals(Map.of("uuid", "AA:BB:CC:00:00:01", "name", "ABCD", "rssi", -55,
                "data", "03 03 E0 FF 05 09 41 42 43 44"), found.get(0).arguments);
        assertEquals(false, app.call(MANAGER, "isScanning", null).value);
    }

    @Test
    public void aFailedScanIsReported() {
        app.call(MANAGER, "enable", null);
        app.call(MANAGER, "startScan", Map.of("options", Map.of("discoverSeconds", 10)));
        // Fails the one active scan with error code 2, which reaches Dart as the scanFailed
        // argument and clears isScanning.
        assertEquals("failed 1 scans", ble.command(app, "ble fail 2"));
        assertTrue(app.idleUntil(() -> !app.events(MANAGER, "scanFailed").isEmpty(), 5000));
        assertEquals(2, app.events(MANAGER, "scanFailed").get(0).arguments);
        assertEquals(false, app.call(MANAGER, "isScanning", null).value);

        // A failed lookFor is answered once, with the error; its timer does not answer again.
        DartApp.Reply reply = app.post(MANAGER, "lookFor", Map.of("prefixes", List.of("DEV"), "waitingSeconds", 1));
        app.idleFor(100);
        assertEquals("failed 1 scans", ble.command(app, "ble fail 5"));
        // 1500 ms runs past the one-second timer, yet the reply still holds the failure code; the
        // later startScan succeeding shows no scan was left running.
        app.idleFor(1500);
        assertEquals("5", reply.code);
        assertEquals(false, app.call(MANAGER, "isScanning", null).value);
        assertEquals("success", app.call(MANAGER, "startScan", Map.of()).kind);
    }

    @Test
    public void aScanEndsWhenBluetoothIsSwitchedOff() {
        BluetoothAdapter adapter = app.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // so the scanner is gone while the adapter is off
        app.call(MANAGER, "enable", null);
        DartApp.Reply reply = app.post(MANAGER, "lookFor", Map.of("prefixes", List.of("DEV"), "waitingSeconds", 1));
        app.idleFor(100);
        app.call(MANAGER, "disable", null);
        // The adapter going off during lookFor ends it with a success reply, not an error.
        app.idleUntil(() -> reply.kind != null, 3000);
        assertEquals("success", reply.kind);
        assertEquals(false, app.call(MANAGER, "isScanning", null).value);

        app.call(MANAGER, "enable", null);
        app.call(MANAGER, "startScan", Map.of());
        app.call(MANAGER, "disable", null);
        assertEquals("success", app.call(MANAGER, "stopScan", null).kind);
        assertEquals(false, app.call(MANAGER, "isScanning", null).value);

        // The same adapter-off sequence straight on BleReceiver, with an empty filter list,
        // discoverSeconds 0 and a callback that overrides nothing.
        BleReceiver receiver = new BleReceiver(app.activity);
        app.call(MANAGER, "enable", null);
        receiver.startScan(List.of(), Map.of("discoverSeconds", 0), new BleReceiver.BleScanCallback() { });
        app.call(MANAGER, "disable", null);
        receiver.stopScan();
        assertEquals(false, receiver.isScanning());
    }

    @Test
    public void lookForAnswersTheStrongestMatchByPrefixAndRssi() {
        app.call(MANAGER, "enable", null);
        ble.advertise("AA:BB:CC:00:00:01", "ROPE-1", -70, null);
        ble.advertise("AA:BB:CC:00:00:02", "ROPE-2", -50, null);
        ble.advertise("AA:BB:CC:00:00:03", "GATE-1", -30, null);
        ble.advertise("AA:BB:CC:00:00:04", "ROPE-4", -40, null);
        ble.advertise("AA:BB:CC:00:00:05", "ROPE-5", -95, null);
        // -90 drops ROPE-5 at -95, the prefix drops GATE-1, and excludeMacs drops ROPE-4 though it
        // is strongest; of ROPE-1 at -70 and ROPE-2 at -50 the stronger wins.
        Map<String, Object> args = Map.of("rssi", -90, "prefixes", List.of("ROPE"),
                "excludeMacs", List.of("AA:BB:CC:00:00:04"), "waitingSeconds", 1);
        Object best = app.call(MANAGER, "lookFor", args, 5000).value;
        assertEquals("ROPE-2", ((Map<?, ?>) best).get("name"));
        assertEquals(-50, ((Map<?, ?>) best).get("rssi"));

        // Nothing passes: the answer is null.
        Map<String, Object> none = Map.of("prefixes", List.of("BALL"), "waitingSeconds", 1);
        // With no match once waitingSeconds pass, the reply is still a success carrying null.
        DartApp.Reply reply = app.call(MANAGER, "lookFor", none, 5000);
        assertEquals("success", reply.kind);
        assertEquals(null, reply.value);
    }

    @Test
    public void byteTestMainPrintsTheRecords() {
        // System.out is swapped for a buffer and restored in finally, so later output is
        // unaffected even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            ByteTestKt.main();
        } finally {
            System.setOut(out);
        }
        String printed = text.toString();
        assertTrue(printed.contains("Ord=1, online=false, times=0.0, count=2047, battery=100"));
        assertTrue(printed.contains("Ord=22, online=true, times=76.9, count=0, battery=100"));
    }
}
