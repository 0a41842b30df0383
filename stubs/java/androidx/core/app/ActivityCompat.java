/* Stand-in for AndroidX core's ActivityCompat: the permission check, on the platform's own call. */
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {
    protected ActivityCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
