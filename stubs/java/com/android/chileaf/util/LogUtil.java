/* Stand-in for the vendor SDK's LogUtil: formatted debug logging. */
package com.android.chileaf.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ChileafSDK";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
