package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.mykcv.util.IOUtils;
import com.beldavel.libs.myknn.model.SarBlobInfo;

import java.io.File;

/**
 * Native model with an optional image save path. forward returns null when the instance is
 * destroyed.
 */
public class RkSarBlobJni extends RkJni<RkSarBlobJni> {

  public RkSarBlobJni(String modelPath, RkModelMeta meta) {
    initMeta(meta);
    mPointer = nativeInit(new RknnOption(meta.w, meta.h, modelPath));
  }

  private RkSarBlobJni(long ptr, RkModelMeta meta) {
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
  public RkSarBlobJni dup() {
    if (mPointer == 0) {
      throw new IllegalStateException("jni pointer already destroy");
    }
    long ptr = nativeDup(mPointer);
    if (ptr == 0) {
      throw new IllegalStateException("no jni pointer dup");
    }
    return new RkSarBlobJni(ptr, meta);
  }

  public synchronized SarBlobInfo forward(CvImg img) {
    // A null savePath means nothing is written.
    return forward(img, null);
  }

  public synchronized SarBlobInfo forward(CvImg img, String savePath) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    final long ptr = mPointer;
    // A destroyed instance returns null here, so callers must check for it.
    if (ptr == 0) {
      return null;
    }
    // Parent folders must exist before native code writes. A null or empty path skips this.
    if (savePath != null && !savePath.isEmpty()) {
      IOUtils.ensureParentDir(new File(savePath));
    }
    float[] ret = nativeForward(ptr, img, savePath);
    return SarBlobInfo.Companion.fromNative(ret);
  }

  private static native long nativeInit(RknnOption opt);

  private static native void nativeDestroy(long ptr);

  private static native long nativeDup(long ptr);

  private static native float[] nativeForward(long ptr, CvImg img, String savePath);
}
