/* Stand-in for ML Kit's ImageConvertUtils: the image as an upright ARGB bitmap. */
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;

public class ImageConvertUtils {
    private static final ImageConvertUtils INSTANCE = new ImageConvertUtils();

    public static ImageConvertUtils getInstance() {
        return INSTANCE;
    }

    public Bitmap getUpRightBitmap(InputImage image) {
        PlainImages.Pixels p = PlainImages.upright(image);
        return Bitmap.createBitmap(p.argb, p.w, p.h, Bitmap.Config.ARGB_8888);
    }
}
