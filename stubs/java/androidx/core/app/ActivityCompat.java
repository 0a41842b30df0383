/* Stand-in for AndroidX core's ActivityCompat: the permission check and request, on the platform's own calls. */
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    protected ActivityCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
