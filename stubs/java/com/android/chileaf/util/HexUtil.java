/* Stand-in for the vendor SDK's HexUtil: building byte frames. */
package com.android.chileaf.util;

public class HexUtil {
    /** Each value's low byte. */
    public static byte[] compose(int... values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public static byte[] compose(byte... values) {
        return values.clone();
    }

    public static byte[] append(byte[] head, byte... tail) {
        final byte[] bytes = new byte[head.length + tail.length];
        System.arraycopy(head, 0, bytes, 0, head.length);
        System.arraycopy(tail, 0, bytes, head.length, tail.length);
        return bytes;
    }
}
