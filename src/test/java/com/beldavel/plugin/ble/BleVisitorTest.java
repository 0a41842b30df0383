/*
 * Drives the ble_manager and per-device ble_visitor method channels through DartApp against
 * simulated devices from BleDevices, then checks what reached the device and what came back to
 * Dart. Each test has the manager enabled in setUp. It then advertises a MAC, lets the device
 * accept a service with notify and write UUIDs, and creates a visitor with initialVisitor before
 * calling connect, write or firm-specific commands on the visitor channel. Device frames are
 * pushed with ble.notify, and their decoded results are read from the visitor's accept events
 * after a short idle so the main looper has delivered them.
 */
package com.beldavel.plugin.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.BleDevices;
import launcher.DartApp;

/** The ble_visitor channels and the device protocols, against stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class BleVisitorTest {
    private static final String MAC = "AA:BB:CC:00:00:01";
    /**
     * Each visitor has its own channel, named by appending the device MAC to the ble_visitor
     * prefix; tests on another MAC build that name by hand.
     */
    private static final String VISITOR = "plugins.beldavel.com/ble_visitor/" + MAC;
    private static final String SOUSOU_SERVICE = "00000001-0000-1000-8000-00805F9B34FB";
    private static final String SOUSOU_NOTIFY = "00000003-0000-1000-8000-00805F9B34FB";
    private static final String SOUSOU_WRITE = "00000002-0000-1000-8000-00805F9B34FB";
    private static final String FFE0 = "0000FFE0-0000-1000-8000-00805F9B34FB";
    private static final String FFE1 = "0000FFE1-0000-1000-8000-00805F9B34FB";
    private static final String FFE2 = "0000FFE2-0000-1000-8000-00805F9B34FB";

    private DartApp app;
    private BleDevices ble;

    @Before
    public void setUp() {
        app = new DartApp();
        ble = new BleDevices();
        // The manager is enabled before any visitor is created; connectFailures turns it off again
        // with disable to cut a search short.
        app.call("plugins.beldavel.com/ble_manager", "enable", null);
    }

    /** Advertises MAC, lets it accept the given UUIDs (or none), and creates the visitor with config. */
    private void visitor(String service, String notify, String write, Map<String, Object> config) {
        // The device is advertised in every case, so a visitor whose device accepts no UUIDs still
        // finds it but fails to connect.
        ble.advertise(MAC, "DEV", -50, null);
        if (service != null) {
            ble.accept(MAC, service, notify, write);
        }
        app.call("plugins.beldavel.com/ble_manager", "initialVisitor", Map.of("bleId", MAC, "config", config));
    }

    private static Map<String, Object> plainConfig(String firm) {
        // Copied into a HashMap because Map.of is immutable and the firm key may be added
        // afterwards.
        Map<String, Object> config = new HashMap<>(Map.of("serviceUuid", FFE0, "notifyUuid", FFE1, "writeUuid", FFE2));
        if (firm != null) {
            config.put("firm", firm);
        }
        return config;
    }

    private void connect() {
        // connect answers true once the connection is set up; the idle that follows lets the
        // connected events reach the recorded list.
        assertEquals(true, app.call(VISITOR, "connect", null).value);
        app.idleFor(50);
    }

    private List<DartApp.Event> accepted() {
        // Notifications are handled asynchronously, so idling first is what lets accept events
        // from a frame just sent be counted.
        app.idleFor(50);
        return app.events(VISITOR, "accept");
    }

    @Test
    public void plainVisitorConnectsWritesAcceptsAndDisconnects() {
        visitor(FFE0, FFE1, FFE2, plainConfig(null));
        // Status reads 0 before any connect, 3 while connected and 1 after disconnecting;
        // disconnect on a visitor that never connected still answers true.
        assertEquals(0, app.call(VISITOR, "status", null).value);
        assertEquals(true, app.call(VISITOR, "disconnect", null).value);
        // A second connect while the first is under way: both are answered, over one connection.
        DartApp.Reply first = app.post(VISITOR, "connect", null);
        connect();
        assertEquals(true, first.value);
        // Only one connected event, although two connect calls were answered.
        assertEquals(1, app.events(VISITOR, "connected").size());
        assertEquals(3, app.call(VISITOR, "status", null).value);

        // With no firm the bytes are written as given, with no framing, and notified bytes come
        // back unchanged as the accept argument.
        assertEquals("success", app.call(VISITOR, "write", new byte[] {1, 2, 3}).kind);
        assertArrayEquals(new byte[] {1, 2, 3}, ble.device(MAC).writes.get(0));
        assertTrue(ble.notify(MAC, new byte[] {10, 11}));
        assertArrayEquals(new byte[] {10, 11}, (byte[]) accepted().get(0).arguments);

        assertEquals(true, app.call(VISITOR, "disconnect", null).value);
        // The disconnect event carries 0 as its argument.
        assertEquals(List.of(0), app.events(VISITOR, "disconnect").stream().map(e -> e.arguments).toList());
        assertEquals(1, app.call(VISITOR, "status", null).value);
    }

    @Test
    public void connectFailures() {
        // A device that refuses: three attempts, then false and failToConnect with Android's status.
        visitor(null, null, null, plainConfig(null));
        // This device accepts no service, so each attempt is refused.
        assertEquals(false, app.call(VISITOR, "connect", null).value);
        assertEquals(List.of(BleDevices.GATT_ERROR),
                app.events(VISITOR, "failToConnect").stream().map(e -> e.arguments).toList());

        // keli and shznc keep no service UUIDs: discovery fails on the empty UUID.
        String keli = "plugins.beldavel.com/ble_visitor/AA:BB:CC:00:00:02";
        ble.advertise("AA:BB:CC:00:00:02", "KELI", -50, null);
        ble.accept("AA:BB:CC:00:00:02", FFE0, FFE1, FFE1);
        app.call("plugins.beldavel.com/ble_manager", "initialVisitor",
                Map.of("bleId", "AA:BB:CC:00:00:02", "config", Map.of("firm", "keli")));
        // The exception surfaces from the channel call or the idle after it; reaching the
        // AssertionError means none was thrown.
        try {
            app.call(keli, "connect", null);
            app.idleFor(50);
            throw new AssertionError("keli connected");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Invalid UUID"));
        }
        // a visitor never connected is disposed all the same
        app.call("plugins.beldavel.com/ble_manager", "initialVisitor",
                Map.of("bleId", "AA:BB:CC:00:00:03", "config", Map.of("firm", "beryl")));
        assertEquals("success", app.call("plugins.beldavel.com/ble_manager", "disposeVisitor",
                Map.of("bleId", "AA:BB:CC:00:00:03")).kind);

        // Bluetooth switched off while the device is searched for: false once the search times out.
        app.call("plugins.beldavel.com/ble_manager", "initialVisitor",
                Map.of("bleId", "AA:BB:CC:00:00:04", "config", plainConfig(null)));
        // Device 04 is never advertised, so the connect is posted without waiting and stays in its
        // search; up to 20 seconds are allowed for it to end once the manager is disabled.
        DartApp.Reply reply = app.post("plugins.beldavel.com/ble_visitor/AA:BB:CC:00:00:04", "connect", null);
        app.idleFor(50);
        app.call("plugins.beldavel.com/ble_manager", "disable", null);
        app.idleUntil(() -> reply.kind != null, 20_000);
        assertEquals(false, reply.value);
    }

    @Test
    public void aServiceWithoutTheNotifyCharacteristicIsStillReady() {
        // The device offers FFE3 where the config names FFE1 as notify, yet writes still reach it.
        visitor(FFE0, "0000FFE3-0000-1000-8000-00805F9B34FB", FFE2, plainConfig(null));
        connect();
        app.call(VISITOR, "write", new byte[] {1});
        assertArrayEquals(new byte[] {1}, ble.device(MAC).writes.get(0));
    }

    @Test
    public void keliDropsShortFramesAndUnknownCommands() {
        // Built directly with an empty config and fed frames through onDeviceNotify, so no
        // connection is needed; its accept events still arrive on VISITOR because it uses the same
        // MAC.
        KeliBleVisitor keli = new KeliBleVisitor(MAC, new KeliBleVisitor.KeliBleVisitorConfig(Map.of()),
                app.activity, app.activity.getFlutterEngine().getDartExecutor());
        keli.onDeviceNotify(BleDevices.hex("F8"));
        keli.onDeviceNotify(BleDevices.hex("F8 55"));
        keli.onDeviceNotify(BleDevices.hex("F8 31 00 00 01 F4"));
        // F8 alone is too short and F8 55 carries an unknown command, so neither is reported; F8
        // 31 ends in 0x01F4, which gives the value 500.
        assertEquals(List.of(Map.of("value", 500)), accepted().stream().map(e -> e.arguments).toList());
    }

    @Test
    public void chileafRopeFramesItsCommandWithTheChecksum() {
        visitor(FFE0, FFE1, FFE2, plainConfig("chileaf_rope"));
        connect();
        // FF, length 4 + 1, command 0x42, payload 0x00, checksum (256 - 0x46) ^ 0x3A = 0x80.
        app.call(VISITOR, "write", new byte[] {0x42, 0});
        // The two bytes passed to write grow to a five-byte frame on the device.
        assertArrayEquals(BleDevices.hex("FF 05 42 00 80"), ble.device(MAC).writes.get(0));
    }

    @Test
    public void berylStartWaitsForItsFrameAndMeasuresHeightAndWeight() {
        visitor(FFE0, FFE1, FFE1, Map.of("firm", "beryl"));
        connect();
        // After 100 ms the start call is still unanswered, kind noReply, but the same Reply object
        // is filled in later when the device answers.
        DartApp.Reply start = app.call(VISITOR, "start", null, 100);
        assertEquals("noReply", start.kind);
        // Starting sends this fixed ten-byte frame before any answer.
        assertArrayEquals(BleDevices.hex("02 31 30 30 30 30 30 30 33 03"), ble.device(MAC).writes.get(0));
        ble.notify(MAC, BleDevices.hex("02 03"));
        app.idleFor(50);
        assertEquals("success", start.kind);
        // A second such frame has no call left to answer.
        assertTrue(ble.notify(MAC, BleDevices.hex("02 03")));

        // An unknown command value is dropped; command 0 carries weight (bytes 2-3) and height (15-16).
        ble.notify(MAC, BleDevices.hex("02 05 19 78 00 00 00 00 00 00 00 00 00 00 00 06 DB"));
        // The unknown command 05 produces no accept event.
        assertEquals(0, accepted().size());
        ble.notify(MAC, BleDevices.hex("02 00 19 78 00 00 00 00 00 00 00 00 00 00 00 06 DB"));
        // Weight 0x1978 = 6520 is read as 65.2 and height 0x06DB = 1755 as 175.5, both sent as
        // strings.
        assertEquals(Map.of("height", "175.5", "weight", "65.2"), accepted().get(0).arguments);
    }

    @Test
    public void sousouAnswersItsCommandsAndReportsData() {
        visitor(SOUSOU_SERVICE, SOUSOU_NOTIFY, SOUSOU_WRITE, Map.of("firm", "sousou"));
        connect();
        // getBattery writes a 20-byte request, zero but for the header, the command and a last
        // byte holding their sum: 0xA8 + 0x22 = 0xCA.
        DartApp.Reply battery = app.call(VISITOR, "getBattery", null, 100);
        byte[] request = new byte[20];
        request[0] = (byte) 0xA8;
        request[1] = 0x22;
        request[19] = (byte) 0xCA;
        assertArrayEquals(request, ble.device(MAC).writes.get(0));
        // A reply under the request header 0xA8 is the app's own frame and is dropped.
        ble.notify(MAC, BleDevices.hex("A8 22 5A"));
        app.idleFor(50);
        // The A8 echo leaves the call pending; the 55-header reply then answers it with 0x5A = 90.
        assertEquals("noReply", battery.kind);
        ble.notify(MAC, BleDevices.hex("55 22 5A"));
        app.idleFor(50);
        assertEquals(90, battery.value);

        DartApp.Reply mode = app.call(VISITOR, "setMode", 2, 100);
        ble.notify(MAC, BleDevices.hex("55 31"));
        app.idleFor(50);
        // The two-byte 55 31 frame is enough to answer setMode with true.
        assertEquals(true, mode.value);
        // READ_DATA in mode 2: ord 1, MAC bytes last first, battery 100, rssi -60, value 500.
        ble.notify(MAC, BleDevices.hex("55 34 00 01 06 05 04 03 02 01 64 C4 01 F4"));
        // The RSSI byte 0xC4 is read signed, 196 - 256 = -60, and the value 0x01F4 gives 500, sent
        // as a string under data.
        assertEquals(Map.of("ord", 1, "mac", "01:02:03:04:05:06", "rssi", -60, "battery", 100, "data", "500"),
                accepted().get(0).arguments);
    }

    @Test
    public void sousouRunAnswersBatteryAndReportsRecords() {
        visitor(SOUSOU_SERVICE, SOUSOU_NOTIFY, SOUSOU_WRITE, Map.of("firm", "sousou_run"));
        connect();
        // sousou_run takes 82 as its reply header, and the battery byte 0xC8 is read unsigned, as
        // 200 and not -56.
        DartApp.Reply battery = app.call(VISITOR, "getBattery", null, 100);
        ble.notify(MAC, BleDevices.hex("A8 22 C8"));
        app.idleFor(50);
        assertEquals("noReply", battery.kind);
        ble.notify(MAC, BleDevices.hex("82 22 C8"));
        app.idleFor(50);
        assertEquals(200, battery.value);

        // DATA (0x15): 6-byte records from byte 5; time = first two bytes * 50 + third * 10.
        ble.notify(MAC, BleDevices.hex("82 38 15 00 00 01 02 00 00 03 04"));
        // The single record ends 00 03 04, so time is 3 * 50 + 4 * 10 = 150 + 40 = 190.
        assertEquals(List.of(Map.of("ord", 1, "turn", 2, "time", 190)), accepted().get(0).arguments);
    }

    @Test
    public void sousouTagSetNoTakesOnlyItsOwnHeader() {
        visitor(SOUSOU_SERVICE, SOUSOU_NOTIFY, SOUSOU_WRITE, Map.of("firm", "sousou_tag"));
        connect();
        // setNo writes A8 38 and the number, with the byte sum in byte 19: 0xA8 + 0x38 + 5 = 0xE5.
        DartApp.Reply setNo = app.call(VISITOR, "setNo", 5, 100);
        byte[] written = ble.device(MAC).writes.get(0);
        assertArrayEquals(BleDevices.hex("A8 38 05"), java.util.Arrays.copyOf(written, 3));
        assertEquals((byte) (0xA8 + 0x38 + 5), written[19]);
        ble.notify(MAC, BleDevices.hex("82 38"));
        app.idleFor(50);
        // Unlike the other sousou firms, sousou_tag ignores the 82 reply and takes the A8 frame as
        // its answer.
        assertEquals("noReply", setNo.kind);
        ble.notify(MAC, BleDevices.hex("A8 38"));
        app.idleFor(50);
        assertEquals(true, setNo.value);
    }
}
