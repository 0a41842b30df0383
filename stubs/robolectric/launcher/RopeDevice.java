/*
 * Stand-in for a jump rope, a BLE peripheral: advertised through Robolectric's Bluetooth shadows, it accepts
 * the GATT connection (the service and characteristics that FitnessManager chose), answers the frames that
 * JumpManager writes (0xFF, length, command, data, checksum) with frames of the same layout (status 0x40,
 * real-time 0x41, week 0x43, day detail 0x44), and while started counts two jumps a second, notifying a
 * real-time frame each second. Calories are counted in tenths of a kcal, 1.2 a jump. Launcher command:
 * rope <address> <name> [rssi] advertises a rope.
 */
package launcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.chileaf.fitness.FitnessManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RopeDevice {
    private static final int JUMPS_PER_SECOND = 2;
    private static final long DAY = 86400;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private boolean notifying;
    private long clockBase;
    private int mode;
    private int goal = 200;
    private int timeSet = 60;
    private boolean running;
    private int count;
    private int seconds;
    private long start;
    /** The last session's jumps and seconds in free, goal and time mode (exam counts as time). */
    private final int[] jumped = new int[3];
    private final int[] trained = new int[3];
    /** Finished sessions: start, count, seconds, end. */
    private final List<long[]> records = new ArrayList<>();

    private RopeDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    /** Advertises a rope: to the scans running now and to those started later. */
    public static RopeDevice advertise(String address, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        RopeDevice rope = new RopeDevice(address, name);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        adv.write(text.length + 1);
        adv.write(0x09);
        adv.write(text, 0, text.length);
        ScanResult result = new ScanResult(rope.device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        shadow.addScanResult(result);
        for (ScanCallback callback : shadow.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return rope;
    }

    /** The launcher's line: rope <address> <name> [rssi]. */
    static String command(List<String> words) {
        if (words.size() < 3) {
            return "? rope <address> <name> [rssi]";
        }
        String[] rest = words.get(2).split("\\s+");
        advertise(words.get(1), rest[0], rest.length > 1 ? Integer.parseInt(rest[1]) : -60);
        return "advertising " + rest[0] + " " + words.get(1);
    }

    /** A new GATT client: offers the service, watches the app's writes and accepts the connection. */
    private void accept(BluetoothGatt client) {
        ShadowBluetoothGatt shadow = Shadow.extract(client);
        BluetoothGattService service = new BluetoothGattService(FitnessManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(FitnessManager.TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(FitnessManager.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(FitnessManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
                    gatt = null;
                    notifying = false;
                }
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                callback.onCharacteristicWrite(g, c, status);
                handler.post(() -> received(frame));
            }
        });
        gatt = client;
        app = callback;
        rx = notify;
        notifying = false;
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private long now() {
        return clockBase + SystemClock.elapsedRealtime() / 1000;
    }

    private void received(byte[] f) {
        int n = f.length;
        if (n < 4 || (f[0] & 0xff) != 0xff || (f[1] & 0xff) != n || f[n - 1] != sum(f, n - 1)) {
            return;
        }
        byte[] d = Arrays.copyOfRange(f, 3, n - 1);
        switch (f[2] & 0xff) {
            case 0x08:
                clockBase = read(d, 0, 4) - SystemClock.elapsedRealtime() / 1000;
                break;
            case 0x40:
                notify(status());
                break;
            case 0x42:
                mode = d[0];
                if (mode == 1) {
                    goal = (int) read(d, 1, 2);
                } else if (mode == 2) {
                    timeSet = (d[3] & 0xff) * 60 + (d[4] & 0xff);
                }
                break;
            case 0x43:
                notify(week());
                break;
            case 0x44:
                details(read(d, 0, 4) / DAY);
                break;
            case 0x45:
                records.clear();
                Arrays.fill(jumped, 0);
                Arrays.fill(trained, 0);
                break;
            case 0x74:
                if (d[2] == 1) {
                    start(d[3], (int) read(d, 4, 2));
                } else {
                    stop();
                }
                break;
            default:
                break;
        }
    }

    private void start(int startMode, int value) {
        if (running) {
            return;
        }
        mode = startMode;
        if (mode == 1 && value > 0) {
            goal = value;
        } else if (mode >= 2 && value > 0) {
            timeSet = value;
        }
        running = true;
        count = 0;
        seconds = 0;
        start = now();
        handler.postDelayed(tick, 1000);
    }

    private void tick() {
        count += JUMPS_PER_SECOND;
        seconds++;
        int slot = Math.min(mode, 2);
        jumped[slot] = count;
        trained[slot] = seconds;
        int left = mode >= 2 ? Math.max(timeSet - seconds, 0) : 0;
        notify(frame(0x41, mode, 1, count, 2, seconds, 2, calorie(count), 2, seconds / 60, 1, seconds % 60, 1,
                left / 60, 1, left % 60, 1, seconds == 1 ? 1 : 0, 1));
        if ((mode == 1 && count >= goal) || (mode >= 2 && left == 0)) {
            stop();
        } else {
            handler.postDelayed(tick, 1000);
        }
    }

    private void stop() {
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            records.add(new long[]{start, count, seconds, now()});
        }
    }

    private static int calorie(long jumps) {
        return (int) (jumps * 6 / 5);
    }

    private byte[] status() {
        int jumps = running ? count : 0;
        int train = running ? seconds : 0;
        for (long[] r : records) {
            jumps += r[1];
            train += r[2];
        }
        int left = Math.max(timeSet - trained[2], 0);
        return frame(0x40, now(), 4, mode, 1, goal, 2, jumped[1], 2, trained[1] / 60, 1, trained[1] % 60, 1,
                calorie(jumped[1]), 2, timeSet / 60, 1, timeSet % 60, 1, left / 60, 1, left % 60, 1,
                jumped[2], 2, calorie(jumped[2]), 2, jumped[0], 2, trained[0] / 60, 1, trained[0] % 60, 1,
                calorie(jumped[0]), 2, jumps, 2, train, 2, calorie(jumps), 2);
    }

    /** The last seven days, one 10-byte slot a day; a day without sessions is all ones. */
    private byte[] week() {
        long today = now() / DAY;
        List<Long> values = new ArrayList<>();
        for (long day = today - 6; day <= today; day++) {
            long jumps = 0;
            long train = 0;
            boolean any = false;
            for (long[] r : records) {
                if (r[0] / DAY == day) {
                    any = true;
                    jumps += r[1];
                    train += r[2];
                }
            }
            values.addAll(any ? List.of(day * DAY, 4L, jumps, 2L, train, 2L, (long) calorie(jumps), 2L)
                    : List.of(0xFFFFFFFFL, 4L, 0xFFFFL, 2L, 0xFFFFL, 2L, 0xFFFFL, 2L));
        }
        return frame(0x43, values.toArray());
    }

    /** One frame a session of that day, the index counting down to 0 on the last. */
    private void details(long day) {
        List<long[]> found = new ArrayList<>();
        for (long[] r : records) {
            if (r[0] / DAY == day) {
                found.add(r);
            }
        }
        if (found.isEmpty()) {
            notify(frame(0x44, 0, 1));
        }
        for (int i = 0; i < found.size(); i++) {
            long[] r = found.get(i);
            notify(frame(0x44, found.size() - 1 - i, 1, r[0], 4, r[1], 2, calorie(r[1]), 2, r[2] / 60, 1,
                    r[2] % 60, 1, r[2] == 0 ? 0 : r[1] * 60 / r[2], 2, r[3], 4));
        }
    }

    private void notify(byte[] frame) {
        if (gatt != null && notifying) {
            rx.setValue(frame);
            app.onCharacteristicChanged(gatt, rx, frame);
        }
    }

    /** 0xFF, length, type, then value/size pairs big-endian, then the checksum. */
    private static byte[] frame(int type, Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xff);
        out.write(0);
        out.write(type);
        for (int i = 0; i < fields.length; i += 2) {
            long value = ((Number) fields[i]).longValue();
            for (int b = ((Number) fields[i + 1]).intValue() - 1; b >= 0; b--) {
                out.write((int) (value >> (8 * b)));
            }
        }
        out.write(0);
        byte[] bytes = out.toByteArray();
        bytes[1] = (byte) bytes.length;
        bytes[bytes.length - 1] = sum(bytes, bytes.length - 1);
        return bytes;
    }

    private static byte sum(byte[] bytes, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += bytes[i] & 0xff;
        }
        return (byte) ((256 - (s & 0xff)) ^ 0x3a);
    }

    private static long read(byte[] d, int offset, int size) {
        long v = 0;
        for (int i = offset; i < offset + size; i++) {
            v = v << 8 | (d[i] & 0xff);
        }
        return v;
    }
}
