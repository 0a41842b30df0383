/*
 * Stand-in for the native part of RkSarBlobJni in libmyknn (the RK3588 NPU): the board is the largest
 * plain-rule region; its seven lines are vertical, evenly spaced from the box's left edge to its right
 * edge (code 1, no lines, when there is no region).
 */
package shadows;

import android.graphics.Rect;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.MykCvJni;
import com.beldavel.libs.myknn.model.SarBlobInfo;
import com.beldavel.libs.myknn.rknn.RkSarBlobJni;
import com.beldavel.libs.myknn.rknn.RknnOption;
import com.google.mlkit.vision.common.internal.PlainImages;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RkSarBlobJni.class)
public class ShadowRkSarBlobJni {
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
    protected static float[] nativeForward(long ptr, CvImg img, String savePath) {
        float[] out = new float[30];
        PlainImages.Region r = PlainModels.largest(PlainModels.regions(img));
        if (r == null) {
            out[0] = SarBlobInfo.kSarCentroidLess;
            return out;
        }
        Rect b = r.bounds;
        for (int i = 0; i < 7; i++) {
            float x = b.left + i * b.width() / 6f;
            out[2 + i * 4] = x;
            out[3 + i * 4] = b.top;
            out[4 + i * 4] = x;
            out[5 + i * 4] = b.bottom;
        }
        if (savePath != null && !savePath.isEmpty()) {
            MykCvJni.imwrite(img, savePath);
        }
        return out;
    }
}
