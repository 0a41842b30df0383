package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.myknn.model.KeyPoints;

/**
 * Pose model whose native output is parsed into num keypoints.
 */
public class RkMoveNetJni extends RkJni<RkMoveNetJni> {

  private int num;

  public RkMoveNetJni(String modelPath, RkModelMeta meta) {
    // initMeta runs first so that num is set before any forward.
    initMeta(meta);
    mPointer = nativeInit(new RknnOption(meta.w, meta.h, modelPath));
  }

  /**
   * Used by dup(). The native copy is already set up, so only Java fields are restored.
   */
  private RkMoveNetJni(long ptr, RkModelMeta meta) {
    initMeta(meta);
    this.mPointer = ptr;
  }

  @Override
  protected void initMeta(RkModelMeta meta) {
    super.initMeta(meta);
    // Keypoints per pose used for parsing. Defaults to 17.
    this.num = meta.getInt("num", 17);
  }

  @Override
  public synchronized void destroy() {
    if (mPointer != 0) {
      nativeDestroy(mPointer);
      mPointer = 0;
    }
  }

  @Override
  public RkMoveNetJni dup() {
    if (mPointer == 0) {
      throw new IllegalStateException("jni pointer already destroy");
    }
    long ptr = nativeDup(mPointer);
    if (ptr == 0) {
      throw new IllegalStateException("no jni pointer dup");
    }
    return new RkMoveNetJni(ptr, meta);
  }

  public synchronized KeyPoints forward(CvImg img) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    final long ptr = mPointer;
    if (ptr == 0) {
      return KeyPoints.Companion.empty();
    }
    float[] ret = nativeForward(ptr, img);
    // An empty native result means no pose and is not passed to the parser.
    if (ret.length == 0) {
      return KeyPoints.Companion.empty();
    }
    return KeyPoints.Companion.parseFloats(ret, num);
  }

  private static native long nativeInit(RknnOption opt);

  private static native void nativeDestroy(long ptr);

  private static native long nativeDup(long ptr);

  private static native float[] nativeForward(long ptr, CvImg img);
}
