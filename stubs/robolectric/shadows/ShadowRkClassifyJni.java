/* Stand-in for the native part of RkClassifyJni in libmyknn (the RK3588 NPU): the dominant palette colour of the plain rule (PlainModels). */
package shadows;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.rknn.RkClassifyJni;
import com.beldavel.libs.myknn.rknn.RknnOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(RkClassifyJni.class)
public class ShadowRkClassifyJni {
    /** topK of each handle. */
    private static final Map<Long, Integer> TOP_K = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeInit(RknnOption opt, int topK) {
        long ptr = RkHandles.open(opt);
        TOP_K.put(ptr, topK);
        return ptr;
    }

    @Implementation
    protected static void nativeDestroy(long ptr) {
        TOP_K.remove(ptr);
    }

    @Implementation
    protected static long nativeDup(long ptr) {
        long dup = RkHandles.dup(ptr);
        TOP_K.put(dup, TOP_K.getOrDefault(ptr, 1));
        return dup;
    }

    @Implementation
    protected static float[] nativeForward(long ptr, CvImg img) {
        return PlainModels.classify(img, TOP_K.getOrDefault(ptr, 1));
    }
}
