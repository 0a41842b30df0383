/*
 * Stand-in for BLE peripherals, on Robolectric's Bluetooth shadows: a device advertises (the running LE
 * scans whose filters let it through report it), accepts a GATT connection with one service holding a
 * notify and a write characteristic, sends notifications once the app has subscribed, and keeps every
 * frame the app writes. A device that was not told to accept refuses connections (status 133, as
 * Android reports a failed attempt). Used by the launcher ("ble ..." lines) and by the tests.
 */
package launcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class BleDevices {
    /** The status Android reports when a connection attempt fails. */
    public static final int GATT_ERROR = 133;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** One peripheral. */
    public static final class Device {
        public final BluetoothDevice device;
        /** Every frame the app wrote to the write characteristic, in order. */
        public final List<byte[]> writes = new ArrayList<>();
        private BluetoothGattService service;
        private BluetoothGattCharacteristic notify;
        private BluetoothGatt gatt;
        private BluetoothGattCallback app;
        private ScanResult advertisement;

        Device(BluetoothDevice device) {
            this.device = device;
        }
    }

    private final BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
            .getSystemService(BluetoothManager.class).getAdapter();
    private final Map<String, Device> devices = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The devices each running scan has reported, by scan callback. */
    private final Map<ScanCallback, Set<String>> seen = new HashMap<>();
    private boolean advertising;

    /** Advertises a device; record is the raw scan record, or null for one that carries just the name. */
    public Device advertise(String address, String name, int rssi, byte[] record) {
        Device d = devices.computeIfAbsent(address, a -> new Device(adapter.getRemoteDevice(a)));
        shadowOf(d.device).setName(name);
        shadowOf(d.device).setGattConnectionInterceptor(gatt -> connect(d, gatt));
        if (record == null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            record = new byte[text.length + 2];
            record[0] = (byte) (text.length + 1);
            record[1] = 0x09;
            System.arraycopy(text, 0, record, 2, text.length);
        }
        d.advertisement = new ScanResult(d.device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        seen.values().forEach(addresses -> addresses.remove(address));
        if (!advertising) {
            advertising = true;
            main.post(this::advertiseToScans);
        }
        return d;
    }

    /** Lets the device accept connections, with one service of a notify and a write characteristic. */
    public void accept(String address, String serviceUuid, String notifyUuid, String writeUuid) {
        Device d = devices.get(address);
        d.service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        boolean same = writeUuid.equalsIgnoreCase(notifyUuid);
        d.notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (same ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0), BluetoothGattCharacteristic.PERMISSION_WRITE);
        d.notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        d.service.addCharacteristic(d.notify);
        if (!same) {
            d.service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
    }

    /** Sends a notification; false when the device is not connected or the app has not subscribed. */
    public boolean notify(String address, byte[] value) {
        Device d = devices.get(address);
        if (d == null || d.gatt == null || !shadowOf(d.gatt).isConnected()) {
            return false;
        }
        byte[] cccd = d.notify.getDescriptor(CCCD).getValue();
        if (cccd == null || Arrays.equals(cccd, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        d.notify.setValue(value);
        d.app.onCharacteristicChanged(d.gatt, d.notify, value);
        return true;
    }

    public Device device(String address) {
        return devices.get(address);
    }

    /** The radio fails each running scan with errorCode (ScanCallback.SCAN_FAILED_*); the scan ends. */
    private int failScans(int errorCode) {
        List<ShadowBluetoothLeScanner.ScanParams> scans =
                new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            adapter.getBluetoothLeScanner().stopScan(scan.scanCallback());
            scan.scanCallback().onScanFailed(errorCode);
        }
        return scans.size();
    }

    /**
     * Every 100 ms, as devices advertise: each running scan reports each advertising device that its
     * filters let through once (and again after the device advertises anew).
     */
    private void advertiseToScans() {
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        seen.keySet().removeIf(c -> scans.stream().noneMatch(scan -> scan.scanCallback() == c));
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            for (Device d : new ArrayList<>(devices.values())) {
                if (callback != null && (scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch(f -> f.matches(d.advertisement)))
                        && seen.computeIfAbsent(callback, c -> new HashSet<>()).add(d.device.getAddress())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, d.advertisement);
                }
            }
        }
        main.postDelayed(this::advertiseToScans, 100);
    }

    private void connect(Device d, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        d.gatt = gatt;
        d.app = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder(d));
        if (d.service == null) {
            main.post(() -> d.app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        shadow.addDiscoverableService(d.service);
        shadow.allowCharacteristicNotification(d.notify);
        main.post(gatt::connect);
    }

    /** Passes the GATT callbacks on to the app and keeps what it wrote. */
    private static final class Recorder extends BluetoothGattCallback {
        private final Device d;

        Recorder(Device d) {
            this.d = d;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Arrives later, as from Android's Bluetooth service, and not once the app has closed the client.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    d.app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            d.app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            d.app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            d.app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            d.writes.add(characteristic.getValue().clone());
            d.app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /**
     * A launcher line: "ble advertise ADDRESS NAME RSSI [RECORD-HEX]", "ble accept ADDRESS SERVICE NOTIFY
     * WRITE", "ble notify ADDRESS HEX", "ble writes ADDRESS", or "ble write BLE-ID HEX" (the visitor's
     * write call with bytes, as Dart sends a Uint8List), or "ble fail ERROR-CODE" (the radio fails the
     * running scans). Returns what to print.
     */
    public String command(DartApp app, String line) {
        List<String> w = DartApp.words(line, 7);
        switch (w.size() > 1 ? w.get(1) : "") {
            case "advertise":
                advertise(w.get(2), w.get(3), Integer.parseInt(w.get(4)), w.size() > 5 ? hex(String.join("", w.subList(5, w.size()))) : null);
                return "advertising " + w.get(2);
            case "accept":
                accept(w.get(2), w.get(3), w.get(4), w.get(5));
                return "accepting " + w.get(2);
            case "notify":
                return notify(w.get(2), hex(String.join("", w.subList(3, w.size())))) ? "notified" : "not subscribed";
            case "writes":
                StringBuilder out = new StringBuilder("writes");
                for (byte[] b : devices.get(w.get(2)).writes) {
                    out.append('\n').append(hex(b));
                }
                return out.toString();
            case "fail":
                return "failed " + failScans(Integer.parseInt(w.get(2))) + " scans";
            case "write":
                return app.call("plugins.beldavel.com/ble_visitor/" + w.get(2), "write",
                        hex(String.join("", w.subList(3, w.size())))).toString();
            default:
                return "? ble advertise|accept|notify|writes|write|fail ...";
        }
    }

    public static byte[] hex(String s) {
        String h = s.replace(" ", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", x));
        }
        return s.toString();
    }
}
