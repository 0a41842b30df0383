/* Stand-in for the native part of RkRetinaFaceJni in libmyknn (the RK3588 NPU): the plain-rule faces with 5 landmarks, and the face crops. */
package shadows;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.rknn.RkRetinaFaceJni;
import com.beldavel.libs.myknn.rknn.RknnOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Every handle comes from RkHandles, destroy does nothing, and forward ignores confTh and nmsTh,
 * passing only minSize to PlainModels.faces.
 */
@Implements(RkRetinaFaceJni.class)
public class ShadowRkRetinaFaceJni {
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
    protected static float[] nativeForward(long ptr, CvImg img, float confTh, float nmsTh, int minSize) {
        return PlainModels.faces(img, minSize);
    }

    @Implementation
    protected static List<CvImg> nativeFaceAlign(CvImg src, float[] faceData) {
        return PlainModels.faceCrops(src, faceData);
    }

    @Implementation
    protected static float[] nativeFaceAlignDeviations(float[] data) {
        return PlainModels.faceDeviations(data);
    }
}
