package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.myknn.common.Detector;
import com.beldavel.libs.myknn.model.Detection;

import java.util.Collections;
import java.util.List;

public class RkYOLOv5Jni extends RkJni<RkYOLOv5Jni> implements Detector {

  /**
   * Decode mode passed to nativeInit, read from the meta key decode with DECODE_SIGMOID as
   * default.
   */
  public static final int DECODE_SIGMOID = 0;
  public static final int DECODE_UNSIGMOID = 1;

  /**
   * Nine width,height anchor pairs, three per output level P3 to P5, making 18 floats.
   */
  static final float[] sDefaultAnchors = new float[]{
      10, 13,  16, 30,  33, 23,       // P3
      30, 61,  62, 45,  59, 119,      // P4
      116, 90, 156, 198, 373, 326     // P5
  };

  private int decode;
  private int classNum;
  private float[] anchors;
  private List<String> labels;

  public RkYOLOv5Jni(String modelPath, RkModelMeta meta) {
    initMeta(meta);
    // initMeta must run first, because decode, classNum and anchors all feed nativeInit.
    mPointer = nativeInit(new RknnOption(meta.w, meta.h, modelPath), decode, classNum, anchors);
  }

  /**
   * Used by dup(). The native copy keeps its own settings, so only the Java fields and labels are
   * restored.
   */
  private RkYOLOv5Jni(long ptr, RkModelMeta meta) {
    initMeta(meta);
    this.mPointer = ptr;
  }

  @Override
  protected void initMeta(RkModelMeta meta) {
    // Sets meta directly, just as the base initMeta does, before the other fields are read.
    this.meta = meta;
    this.decode = meta.getInt("decode", DECODE_SIGMOID);
    // classNum and labels are read separately, with defaults of 80 and the COCO list.
    this.classNum = meta.getInt("classNum", 80);
    this.anchors = meta.getAnchors(sDefaultAnchors);
    this.labels = meta.getLabels(Detection.Companion.getSLabelsCoco());
  }

  @Override
  public synchronized void destroy() {
    if (mPointer != 0) {
      nativeDestroy(mPointer);
      mPointer = 0;
    }
  }

  @Override
  public RkYOLOv5Jni dup() {
    if (mPointer == 0) {
      throw new IllegalStateException("jni pointer already destroy");
    }
    long ptr = nativeDup(mPointer);
    if (ptr == 0) {
      throw new IllegalStateException("no jni pointer dup");
    }
    return new RkYOLOv5Jni(ptr, meta);
  }

  @Override
  public synchronized List<Detection> forward(CvImg img) {
    // Thresholds come from meta, with confTh defaulting to 0.35 and nmsTh to 0.5.
    return forward(img, meta.getFloat("confTh", 0.35f), meta.getFloat("nmsTh", 0.5f));
  }

  @Override
  public synchronized List<Detection> forward(CvImg img, float confTh, float nmsTh) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    final long ptr = mPointer;
    if (ptr == 0) {
      return Collections.emptyList();
    }
    float[] ret = nativeForward(ptr, img, confTh, nmsTh);
    return Detection.Companion.parseFloats(ret, labels);
  }

  private static native long nativeInit(RknnOption opt, int decode, int classNum, float[] anchors);

  private static native void nativeDestroy(long ptr);

  private static native long nativeDup(long ptr);

  private static native float[] nativeForward(long ptr, CvImg img, float confTh, float nmsTh);
}
