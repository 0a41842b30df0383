/* Stand-in for the native part of RkYOLOv8Jni in libmyknn (the RK3588 NPU): the plain-rule detections (PlainModels). */
package shadows;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni;
import com.beldavel.libs.myknn.rknn.RknnOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * classNum, confTh and nmsTh have no effect here, and nativeDestroy frees nothing.
 */
@Implements(RkYOLOv8Jni.class)
public class ShadowRkYOLOv8Jni {
    @Implementation
    protected static long nativeInit(RknnOption opt, int classNum) {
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
    protected static float[] nativeForward(long ptr, CvImg img, float confTh, float nmsTh) {
        return PlainModels.detections(img);
    }
}
