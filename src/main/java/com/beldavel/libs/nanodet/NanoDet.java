/*
 * Native NanoDet binding: loads "nanodet" at class init; init takes assets and GPU flag, detect
 * returns boxes.
 */
package com.beldavel.libs.nanodet;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class NanoDet {
    public static native void init(AssetManager mgr, boolean use_gpu);

    public static native DetBox[] detect(Bitmap bitmap, double score_th, double nms_th);

    static {
        System.loadLibrary("nanodet");
    }
}
