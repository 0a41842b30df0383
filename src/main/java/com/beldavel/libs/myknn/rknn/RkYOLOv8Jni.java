/*
 * Wraps a native YOLOv8 detector handle kept in mPointer. The public constructor builds it from
 * the model path, the meta's input width and height, and a class count. dup clones the handle into
 * a second wrapper, and forward runs inference on a BGR or RGB image, turning the returned floats
 * into Detection objects. destroy releases the handle and sets it to zero, after which forward
 * returns an empty list and dup throws.
 */
package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.myknn.common.Detector;
import com.beldavel.libs.myknn.model.Detection;

import java.util.Collections;
import java.util.List;

public class RkYOLOv8Jni extends RkJni<RkYOLOv8Jni> implements Detector {
    private List<String> labels;

    public RkYOLOv8Jni(String path, RkModelMeta meta) {
        initMeta(meta);

        // When the meta has no "classNum" entry the native model is built for 80 classes.
        mPointer = nativeInit(new RknnOption(meta.w, meta.h, path), meta.getInt("classNum", 80));
    }

    /**
     * used for dup only
     */
    private RkYOLOv8Jni(long pointer, RkModelMeta meta) {
        initMeta(meta);

        mPointer = pointer;
    }

    @Override
    protected void initMeta(RkModelMeta meta) {
        this.meta = meta;
        // Labels from the meta win; otherwise the COCO label list is used for turning class
        // indices into names.
        labels = meta.getLabels(Detection.Companion.getSLabelsCoco());
    }

    @Override
    public synchronized void destroy() {
        if (mPointer != 0) {
            nativeDestroy(mPointer);

            // Zeroing the pointer makes a repeated destroy do nothing and keeps forward from
            // handing a freed handle to native code.
            mPointer = 0;
        }
    }

    @Override
    public RkYOLOv8Jni dup() {
        if (mPointer == 0) throw new IllegalStateException("jni pointer already destroy");

        long pointer = nativeDup(mPointer);
        if (pointer == 0) throw new IllegalStateException("no jni pointer dup");

        // The copy owns its own native pointer but shares this instance's meta object.
        return new RkYOLOv8Jni(pointer, meta);
    }

    /**
     * @param img - must be BGR/RGB
     */
    @Override
    public synchronized List<Detection> forward(CvImg img) {
        // Defaults apply only when the meta lacks the key, for example confTh 0.35 and nmsTh 0.50.
        return forward(img, meta.getFloat("confTh", 0.35f), meta.getFloat("nmsTh", 0.50f));
    }

    /**
     * @param img - must be BGR/RGB
     */
    @Override
    public synchronized List<Detection> forward(CvImg img, float confTh, float nmsTh) {
        if (img.type != CvImgType.BGR && img.type != CvImgType.RGB)
            throw new IllegalArgumentException("img type must be BGR/RGB");

        long pointer = mPointer;
        if (pointer == 0) return Collections.emptyList();

        // The native side applies both thresholds and returns a flat float array that parseFloats
        // decodes with the label list.
        float[] floats = nativeForward(pointer, img, confTh, nmsTh);

        return Detection.Companion.parseFloats(floats, labels);
    }

    private static native long nativeInit(RknnOption opt, int classNum);

    private static native void nativeDestroy(long pointer);

    private static native long nativeDup(long pointer);

    /**
     * @param img - must be BGR/RGB
     */
    private static native float[] nativeForward(long pointer, CvImg img, float confTh, float nmsTh);
}
