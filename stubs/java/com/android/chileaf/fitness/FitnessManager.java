/*
 * Stand-in for the vendor SDK's FitnessManager (its base is not in the tree and no registry serves it): a
 * GATT client on android.bluetooth. Connects, discovers the service, runs one request at a time (enable
 * notifications, write Tx) and hands Rx notifications to the registered callback, all on the main thread.
 * The GATT UUIDs are not in the tree; this replacement chooses them (SERVICE_UUID, TX_UUID, RX_UUID below)
 * and the rope stand-in uses the same. Frames end with checkSum, the Chileaf checksum that the app's own
 * ChileafRopeVisitor computes: (256 - low byte of the sum of the bytes) xor 0x3A.
 */
package com.android.chileaf.fitness;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.chileaf.bluetooth.connect.callback.profile.ProfileReadResponse;
import com.android.chileaf.bluetooth.connect.data.Data;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class FitnessManager<E extends FitnessManagerCallbacks> {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "FitnessManager";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Request> mQueue = new ArrayDeque<>();
    private final Map<BluetoothGattCharacteristic, ProfileReadResponse> mNotificationCallbacks = new HashMap<>();
    private BluetoothGatt mGatt;
    private BleManagerGattCallback mGattCallback;
    private Request mCurrent;
    private E mCallbacks;
    protected BluetoothGattCharacteristic mRXCharacteristic;
    protected BluetoothGattCharacteristic mTXCharacteristic;

    public FitnessManager(final Context context) {
        mContext = context;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    /** The steps of a connection that a manager adds to. */
    protected abstract class BleManagerGattCallback {
        protected void initialize() {
        }

        protected void onDeviceReady() {
        }
    }

    /** Finds the Rx and Tx characteristics of the fitness service. */
    protected class FitnessManagerGattCallback extends BleManagerGattCallback {
        @Override
        protected void initialize() {
            final BluetoothGattService service = mGatt.getService(SERVICE_UUID);
            mRXCharacteristic = service == null ? null : service.getCharacteristic(RX_UUID);
            mTXCharacteristic = service == null ? null : service.getCharacteristic(TX_UUID);
        }
    }

    public interface SuccessCallback {
        void onRequestCompleted(BluetoothDevice device);
    }

    public interface FailCallback {
        void onRequestFailed(BluetoothDevice device, int status);
    }

    /** One GATT operation, run after the ones enqueued before it. */
    public final class Request {
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;
        private final boolean ready;
        private SuccessCallback success;
        private FailCallback failure;

        private Request(BluetoothGattCharacteristic characteristic, byte[] value, boolean ready) {
            this.characteristic = characteristic;
            this.value = value;
            this.ready = ready;
        }

        public Request done(SuccessCallback callback) {
            success = callback;
            return this;
        }

        public Request fail(FailCallback callback) {
            failure = callback;
            return this;
        }

        public void enqueue() {
            mQueue.add(this);
            nextRequest();
        }

        /** Starts the operation; its completion comes through the GATT callback. */
        private boolean start() {
            if (ready) {
                mHandler.post(() -> finish(BluetoothGatt.GATT_SUCCESS));
                return true;
            }
            if (characteristic == null) {
                return false;
            }
            if (value == null) {
                final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
                if (cccd == null || !mGatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return mGatt.writeDescriptor(cccd);
            }
            characteristic.setValue(value);
            return mGatt.writeCharacteristic(characteristic);
        }
    }

    /** Registers what handles the notifications of a characteristic. */
    public final class NotificationCallback {
        private final BluetoothGattCharacteristic characteristic;

        private NotificationCallback(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        public void with(ProfileReadResponse callback) {
            mNotificationCallbacks.put(characteristic, callback);
        }
    }

    protected NotificationCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        return new NotificationCallback(characteristic);
    }

    protected Request enableNotifications(BluetoothGattCharacteristic characteristic) {
        return new Request(characteristic, null, false);
    }

    protected void writeTxCharacteristic(byte[] data) {
        new Request(mTXCharacteristic, data, false)
                .fail((device, status) -> mCallbacks.onError(device, "Tx write failed", status)).enqueue();
    }

    public void log(int priority, String message) {
        Log.println(priority, TAG, message);
    }

    /** (256 - the low byte of the sum of all bytes) xor 0x3A. */
    public byte checkSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        return (byte) ((256 - (sum & 0xff)) ^ 0x3a);
    }

    /** A stamp in seconds as four bytes, most significant first. */
    public byte[] transformUTC(long stamp) {
        return new byte[]{(byte) (stamp >> 24), (byte) (stamp >> 16), (byte) (stamp >> 8), (byte) stamp};
    }

    public void setManagerCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    public void connect(BluetoothDevice device, boolean autoConnect) {
        close();
        mGattCallback = getGattCallback();
        mGatt = device.connectGatt(mContext, autoConnect, mCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disConnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        mQueue.clear();
        mCurrent = null;
        mNotificationCallbacks.clear();
    }

    private void nextRequest() {
        if (mCurrent != null || mGatt == null || mQueue.isEmpty()) {
            return;
        }
        mCurrent = mQueue.poll();
        if (!mCurrent.start()) {
            finish(BluetoothGatt.GATT_FAILURE);
        }
    }

    private void finish(int status) {
        final Request request = mCurrent;
        if (request == null) {
            return;
        }
        mCurrent = null;
        final BluetoothDevice device = mGatt.getDevice();
        if (status == BluetoothGatt.GATT_SUCCESS && request.success != null) {
            request.success.onRequestCompleted(device);
        } else if (status != BluetoothGatt.GATT_SUCCESS && request.failure != null) {
            request.failure.onRequestFailed(device, status);
        }
        nextRequest();
    }

    private void onNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        final ProfileReadResponse callback = mNotificationCallbacks.get(characteristic);
        if (callback != null && mGatt != null) {
            callback.onDataReceived(mGatt.getDevice(), new Data(value));
        }
    }

    /** GATT events come on a binder thread; each is handled on the main thread. */
    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mCallbacks.onDeviceConnected(gatt.getDevice());
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mQueue.clear();
                    mCurrent = null;
                    mCallbacks.onDeviceDisconnected(gatt.getDevice());
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                mGattCallback.initialize();
                new Request(null, null, true).done(device -> mGattCallback.onDeviceReady()).enqueue();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> finish(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> finish(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            mHandler.post(() -> onNotification(characteristic, value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            mHandler.post(() -> onNotification(characteristic, value));
        }
    };
}
