/* Stand-in for the vendor SDK's Data: the bytes of one notification or read. */
package com.android.chileaf.bluetooth.connect.data;

public class Data {
    /** The low four bits give the size in bytes, as in BluetoothGattCharacteristic. */
    public static final int FORMAT_UINT8 = 0x11;
    private final byte[] mValue;

    public Data(byte[] value) {
        mValue = value;
    }

    public byte[] getValue() {
        return mValue;
    }

    /** The unsigned little-endian value of the format's size at offset, or null past the end. */
    public Integer getIntValue(int format, int offset) {
        final int size = format & 0x0f;
        if (offset + size > size()) {
            return null;
        }
        int value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = value << 8 | (mValue[offset + i] & 0xff);
        }
        return value;
    }

    public int size() {
        return mValue == null ? 0 : mValue.length;
    }
}
