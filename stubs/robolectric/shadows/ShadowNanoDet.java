/* Stand-in for the native library libnanodet (NanoDet): the plain-rule detections (PlainModels) with COCO labels. */
package shadows;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.beldavel.libs.myknn.model.Detection;
import com.beldavel.libs.nanodet.DetBox;
import com.beldavel.libs.nanodet.NanoDet;
import com.google.mlkit.vision.common.internal.PlainImages;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(NanoDet.class)
public class ShadowNanoDet {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init(AssetManager mgr, boolean useGpu) {
    }

    @Implementation
    protected static DetBox[] detect(Bitmap bitmap, double scoreTh, double nmsTh) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        List<PlainImages.Region> regions = PlainModels.regions(new PlainImages.Pixels(argb, bitmap.getWidth(), bitmap.getHeight()));
        DetBox[] out = new DetBox[regions.size()];
        for (int i = 0; i < out.length; i++) {
            PlainImages.Region r = regions.get(i);
            DetBox b = new DetBox();
            b.x = r.bounds.left;
            b.y = r.bounds.top;
            b.w = r.bounds.width();
            b.h = r.bounds.height();
            b.classId = PlainModels.cls(r.color);
            b.score = PlainModels.SCORE;
            b.label = Detection.Companion.getSLabelsCoco().get(b.classId);
            out[i] = b;
        }
        return out;
    }
}
