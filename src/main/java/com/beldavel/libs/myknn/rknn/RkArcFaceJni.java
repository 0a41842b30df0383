package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.myknn.model.FaceFeature;

/**
 * One native model handle per instance. forward is synchronized, so use dup() or RkJniPool for
 * parallel inference.
 */
public class RkArcFaceJni extends RkJni<RkArcFaceJni> {

  public RkArcFaceJni(String modelPath, RkModelMeta meta) {
    initMeta(meta);
    mPointer = nativeInit(new RknnOption(meta.w, meta.h, modelPath));
  }

  /**
   * Used by dup(). The handle from nativeDup is already initialised, so only the Java-side meta is
   * set.
   */
  private RkArcFaceJni(long ptr, RkModelMeta meta) {
    initMeta(meta);
    this.mPointer = ptr;
  }

  @Override
  public synchronized void destroy() {
    if (mPointer != 0) {
      nativeDestroy(mPointer);
      mPointer = 0;
    }
  }

  @Override
  public RkArcFaceJni dup() {
    if (mPointer == 0) {
      throw new IllegalStateException("jni pointer already destroy");
    }
    long ptr = nativeDup(mPointer);
    if (ptr == 0) {
      throw new IllegalStateException("no jni pointer dup");
    }
    return new RkArcFaceJni(ptr, meta);
  }

  public synchronized FaceFeature forward(CvImg img) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    final long ptr = mPointer;
    // A destroyed instance yields an empty feature instead of calling native code.
    if (ptr == 0) {
      return FaceFeature.Companion.empty();
    }
    float[] ret = nativeForward(ptr, img);
    return FaceFeature.Companion.parseFloats(ret);
  }

  private static native long nativeInit(RknnOption opt);

  private static native void nativeDestroy(long ptr);

  private static native long nativeDup(long ptr);

  private static native float[] nativeForward(long ptr, CvImg img);
}
