/* Stand-in for the native part of RkMoveNetJni in libmyknn (the RK3588 NPU): the 17 keypoints of the largest plain-rule region (PlainModels). */
package shadows;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.rknn.RkMoveNetJni;
import com.beldavel.libs.myknn.rknn.RknnOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RkMoveNetJni.class)
public class ShadowRkMoveNetJni {
    @Implementation
    protected static long nativeInit(RknnOption opt) {
        return RkHandles.open(opt);
    }

    @Implementation
    protected static void nativeDestroy(long ptr) {
    }

    @Implementation
    protected static long nativeDup(long ptr) {
        return RkHandles.dup(ptr);
    }

    @Implementation
    protected static float[] nativeForward(long ptr, CvImg img) {
        return PlainModels.moveNet(img);
    }
}
