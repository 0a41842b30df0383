/*
 * Stand-in for the native part of JumpMatJni in libmyknn: the mat is the largest plain-rule region; its
 * box is the area's quad (start on the left), range 300, offset 0, and 29 marks every 10 from 10 to 290
 * (code kMatLineLess when there is no region).
 */
package shadows;

import android.graphics.Rect;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.MykCvJni;
import com.beldavel.libs.myknn.jump.JumpMatInfo;
import com.beldavel.libs.myknn.jump.JumpMatJni;
import com.google.mlkit.vision.common.internal.PlainImages;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JumpMatJni.class)
public class ShadowJumpMatJni {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static float[] nativeForward(CvImg img, String savePath) {
        float[] out = new float[99];
        PlainImages.Region r = PlainModels.largest(PlainModels.regions(img));
        if (r == null) {
            out[0] = JumpMatInfo.kMatLineLess;
            return out;
        }
        Rect b = r.bounds;
        float[] quad = {b.left, b.top, b.right, b.top, b.right, b.bottom, b.left, b.bottom};
        System.arraycopy(quad, 0, out, 1, 8);
        out[10] = 300;
        for (int i = 0; i < 29; i++) {
            float scale = 10 * (i + 1);
            out[12 + i * 3] = scale;
            out[13 + i * 3] = scale / 300f;
            out[14 + i * 3] = scale / 300f;
        }
        if (savePath != null && !savePath.isEmpty()) {
            MykCvJni.imwrite(img, savePath);
        }
        return out;
    }
}
