/* Stand-in for the native part of RkArcFaceJni in libmyknn (the RK3588 NPU): the grey embedding of the input (PlainModels). */
package shadows;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.rknn.RkArcFaceJni;
import com.beldavel.libs.myknn.rknn.RknnOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RkArcFaceJni.class)
public class ShadowRkArcFaceJni {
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
        return PlainModels.embedding(img);
    }
}
