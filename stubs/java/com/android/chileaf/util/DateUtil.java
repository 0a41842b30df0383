/* Stand-in for the vendor SDK's DateUtil: device stamps are local wall-clock seconds. */
package com.android.chileaf.util;

import java.util.TimeZone;

public class DateUtil {
    /** Now, as seconds of the local wall clock. */
    public static long getZoneUTC() {
        final long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / 1000;
    }

    /** A device stamp back to epoch milliseconds. */
    public static long restoreZoneUTC(long stamp) {
        final long local = stamp * 1000;
        return local - TimeZone.getDefault().getOffset(local);
    }
}
