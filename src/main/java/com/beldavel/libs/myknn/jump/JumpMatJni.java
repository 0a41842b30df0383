package com.beldavel.libs.myknn.jump;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.mykcv.util.IOUtils;
import com.beldavel.libs.myknn.common.MyknnLoader;

import java.io.File;

public class JumpMatJni {

  static {
    MyknnLoader.loadNativeLibs();
  }

  /**
   * Needs no native handle. Only BGR or RGB images are accepted.
   */
  public static JumpMatInfo forward(CvImg img, String imgSavePath) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    // Parent folders must exist before native code writes the image. A null or empty path skips
    // this.
    if (imgSavePath != null && !imgSavePath.isEmpty()) {
      IOUtils.ensureParentDir(new File(imgSavePath));
    }
    float[] ret = nativeForward(img, imgSavePath);
    return JumpMatInfo.Companion.fromNative(ret);
  }

  private static native float[] nativeForward(CvImg img, String savePath);
}
