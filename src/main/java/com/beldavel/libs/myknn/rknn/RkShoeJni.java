package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.mykcv.util.IOUtils;
import com.beldavel.libs.myknn.model.ShoeInfo;

import java.io.File;

public class RkShoeJni extends RkJni<RkShoeJni> {

  public RkShoeJni(String modelPath, RkModelMeta meta) {
    initMeta(meta);
    mPointer = nativeInit(new RknnOption(meta.w, meta.h, modelPath));
  }

  private RkShoeJni(long ptr, RkModelMeta meta) {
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
  public RkShoeJni dup() {
    if (mPointer == 0) {
      throw new IllegalStateException("jni pointer already destroy");
    }
    long ptr = nativeDup(mPointer);
    if (ptr == 0) {
      throw new IllegalStateException("no jni pointer dup");
    }
    return new RkShoeJni(ptr, meta);
  }

  public synchronized ShoeInfo forward(CvImg img, boolean toCrop, int areaThresh) {
    // Same as the full overload, with no image saved.
    return forward(img, toCrop, areaThresh, null);
  }

  public synchronized ShoeInfo forward(CvImg img, boolean toCrop, int areaThresh, String imgSavePath) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    final long ptr = mPointer;
    // A destroyed instance returns null here, so callers must check for it.
    if (ptr == 0) {
      return null;
    }
    // Parent folders must exist before native code writes. A null or empty path skips this.
    if (imgSavePath != null && !imgSavePath.isEmpty()) {
      IOUtils.ensureParentDir(new File(imgSavePath));
    }
    float[] ret = nativeForward(ptr, img, toCrop, areaThresh, imgSavePath);
    return ShoeInfo.Companion.fromNative(ret);
  }

  public static void draw(CvImg img, ShoeInfo shoeInfo) {
    // Null or empty info is skipped, so nativeDraw never receives empty data.
    if (shoeInfo != null && !shoeInfo.isEmpty()) {
      nativeDraw(img, shoeInfo.toNative());
    }
  }

  private static native long nativeInit(RknnOption opt);

  private static native void nativeDestroy(long ptr);

  private static native long nativeDup(long ptr);

  private static native float[] nativeForward(long ptr, CvImg img, boolean toCrop, int areaThresh,
      String imgSavePath);

  private static native void nativeDraw(CvImg img, float[] data);
}
