/*
 * Runs a native YOLOv8 pose model through a handle kept in mPointer, following the same lifecycle
 * as the detector wrapper: build, dup, forward and destroy, with a zero pointer meaning released.
 * forward checks that the image is BGR or RGB and gets flat floats from native inference. It then
 * parses them into YOLOPose objects with the labels and passes that list through amend with the
 * same NMS threshold.
 */
package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.myknn.model.YOLOPose;

import java.util.Collections;
import java.util.List;

public class RkYOLOv8PoseJni extends RkJni<RkYOLOv8PoseJni> {
    /**
     * Fallback label list with the single class "body", used when the meta supplies no labels.
     */
    static List<String> sLabels = Collections.singletonList("body");

    private List<String> labels;

    public RkYOLOv8PoseJni(String path, RkModelMeta meta) {
        initMeta(meta);

        // Class count defaults to 1, matching the single "body" label.
        mPointer = nativeInit(new RknnOption(meta.w, meta.h, path), meta.getInt("classNum", 1));
    }

    /**
     * used for dup only
     */
    private RkYOLOv8PoseJni(long pointer, RkModelMeta meta) {
        initMeta(meta);

        mPointer = pointer;
    }

    @Override
    protected void initMeta(RkModelMeta meta) {
        this.meta = meta;
        labels = meta.getLabels(sLabels);
    }

    @Override
    public synchronized void destroy() {
        if (mPointer != 0) {
            nativeDestroy(mPointer);

            // After zeroing, forward returns an empty list and dup throws, so a released handle is
            // never reused.
            mPointer = 0;
        }
    }

    @Override
    public RkYOLOv8PoseJni dup() {
        if (mPointer == 0) throw new IllegalStateException("jni pointer already destroy");

        long pointer = nativeDup(mPointer);
        if (pointer == 0) throw new IllegalStateException("no jni pointer dup");

        // The duplicate has its own native handle but reuses the same meta and therefore the same
        // labels.
        return new RkYOLOv8PoseJni(pointer, meta);
    }

    /**
     * @param img - must BGR/RGB
     */
    public synchronized List<YOLOPose> forward(CvImg img) {
        // Defaults are confTh 0.40 and nmsTh 0.50 when the meta lacks those keys.
        return forward(img, meta.getFloat("confTh", 0.40f), meta.getFloat("nmsTh", 0.50f));
    }

    /**
     * @param img - must BGR/RGB
     */
    public synchronized List<YOLOPose> forward(CvImg img, float confTh, float nmsTh) {
        if (img.type != CvImgType.BGR && img.type != CvImgType.RGB)
            throw new IllegalArgumentException("img type must be BGR/RGB");

        // A zero pointer means destroy has run, so an empty list is returned instead of calling
        // native code.
        long pointer = mPointer;
        if (pointer == 0) return Collections.emptyList();

        float[] floats = nativeForward(pointer, img, confTh, nmsTh);

        List<YOLOPose> yoloPoses = YOLOPose.Companion.parseFloats(floats, labels);

        // nmsTh is used twice: once by native inference and again by amend on the parsed poses.
        return YOLOPose.Companion.amend(yoloPoses, nmsTh);
    }

    private static native long nativeInit(RknnOption opt, int classNum);

    private static native void nativeDestroy(long pointer);

    private static native long nativeDup(long pointer);

    /**
     * @param img - BGR/RGB
     */
    private static native float[] nativeForward(long pointer, CvImg img, float confTh, float nmsTh);
}
