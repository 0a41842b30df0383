/*
 * Stand-in for the native part of RkShoeJni in libmyknn (the RK3588 NPU): the shoe is the largest
 * plain-rule region; its toe is the bottom right corner, its heel the bottom left one, and the base
 * line its bottom.
 */
package shadows;

import android.graphics.Rect;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.MykCvJni;
import com.beldavel.libs.myknn.rknn.RkShoeJni;
import com.beldavel.libs.myknn.rknn.RknnOption;
import com.google.mlkit.vision.common.internal.PlainImages;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;

@Implements(RkShoeJni.class)
public class ShadowRkShoeJni {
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
    protected static float[] nativeForward(long ptr, CvImg img, boolean toCrop, int areaThresh, String imgSavePath) {
        PlainImages.Region r = PlainModels.largest(PlainModels.regions(img));
        if (r == null || r.bounds.width() * r.bounds.height() < areaThresh) {
            return new float[0];
        }
        Rect b = r.bounds;
        if (imgSavePath != null && !imgSavePath.isEmpty()) {
            MykCvJni.imwrite(img, imgSavePath);
        }
        return new float[]{b.right, b.bottom, 0, 0, 1, b.left, b.bottom, 0, 0, 1, b.bottom, 0, 0};
    }

    @Implementation
    protected static void nativeDraw(CvImg img, float[] data) {
        PlainModels.paint(img, g -> {
            g.setColor(Color.GREEN);
            for (int at : new int[]{0, 2, 5, 7}) {
                if (data[at] != 0 || data[at + 1] != 0) {
                    g.fillOval(Math.round(data[at]) - 3, Math.round(data[at + 1]) - 3, 7, 7);
                }
            }
            g.drawLine(0, Math.round(data[10]), img.w, Math.round(data[10]));
        });
    }
}
