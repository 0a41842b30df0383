package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.myknn.common.Classifier;
import com.beldavel.libs.myknn.model.ClassifyResult;

import java.util.Collections;
import java.util.List;

/**
 * Top-K classifier whose result indices are mapped to names through labels.
 */
public class RkClassifyJni extends RkJni<RkClassifyJni> implements Classifier {

  private int topK = 1;
  private List<String> labels;

  /**
   * Used by dup(). The native copy already carries topK, so initMeta only restores topK and labels
   * for parsing.
   */
  private RkClassifyJni(long ptr, RkModelMeta meta) {
    initMeta(meta);
    this.mPointer = ptr;
  }

  public RkClassifyJni(String modelPath, RkModelMeta meta) {
    // initMeta must run first, because nativeInit takes the topK read from meta (default 1).
    initMeta(meta);
    mPointer = nativeInit(new RknnOption(meta.w, meta.h, modelPath), topK);
  }

  @Override
  protected void initMeta(RkModelMeta meta) {
    super.initMeta(meta);
    this.topK = meta.getInt("topK", 1);
    // The built-in binary label list is the fallback when meta gives no labels.
    this.labels = meta.getLabels(ClassifyResult.Companion.getSLabelsBinary());
  }

  @Override
  public synchronized void destroy() {
    if (mPointer != 0) {
      nativeDestroy(mPointer);
      mPointer = 0;
    }
  }

  @Override
  public RkClassifyJni dup() {
    if (mPointer == 0) {
      throw new IllegalStateException("jni pointer already destroy");
    }
    long ptr = nativeDup(mPointer);
    if (ptr == 0) {
      throw new IllegalStateException("no jni pointer dup");
    }
    return new RkClassifyJni(ptr, meta);
  }

  @Override
  public synchronized List<ClassifyResult> forward(CvImg img) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    final long ptr = mPointer;
    // After destroy, an empty list is returned without calling native code.
    if (ptr == 0) {
      return Collections.emptyList();
    }
    float[] ret = nativeForward(ptr, img);
    return ClassifyResult.Companion.parseFloats(ret, labels);
  }

  private static native long nativeInit(RknnOption opt, int topK);

  private static native void nativeDestroy(long ptr);

  private static native long nativeDup(long ptr);

  private static native float[] nativeForward(long ptr, CvImg img);
}
