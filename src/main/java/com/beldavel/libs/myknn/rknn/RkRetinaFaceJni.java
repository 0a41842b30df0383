package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.myknn.common.FaceDetector;
import com.beldavel.libs.myknn.model.Face;
import com.beldavel.libs.myknn.model.Faces;

import java.util.List;

/**
 * Face detector with one native handle. forward is synchronized, so use dup() or a pool for
 * parallel calls.
 */
public class RkRetinaFaceJni extends RkJni<RkRetinaFaceJni> implements FaceDetector {

  public RkRetinaFaceJni(String modelPath, RkModelMeta meta) {
    initMeta(meta);
    mPointer = nativeInit(new RknnOption(meta.w, meta.h, modelPath));
  }

  /**
   * Used by dup(). The native copy is already initialised, so only meta is set.
   */
  private RkRetinaFaceJni(long ptr, RkModelMeta meta) {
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
  public RkRetinaFaceJni dup() {
    if (mPointer == 0) {
      throw new IllegalStateException("jni pointer already destroy");
    }
    long ptr = nativeDup(mPointer);
    if (ptr == 0) {
      throw new IllegalStateException("no jni pointer dup");
    }
    return new RkRetinaFaceJni(ptr, meta);
  }

  @Override
  public synchronized Faces forward(CvImg img) {
    // Thresholds come from meta keys confTh, nmsTh and minSz, with defaults 0.25, 0.4 and 32.
    return forward(img,
        meta.getFloat("confTh", 0.25f),
        meta.getFloat("nmsTh", 0.4f),
        meta.getInt("minSz", 32));
  }

  @Override
  public synchronized Faces forward(CvImg img, float confTh, float nmsTh, int minSize) {
    if (img.type != CvImgType.BGR && img.type != CvImgType.RGB) {
      throw new IllegalArgumentException("img type must be BGR/RGB");
    }
    final long ptr = mPointer;
    if (ptr == 0) {
      return Faces.Companion.empty();
    }
    final float[] ret = nativeForward(ptr, img, confTh, nmsTh, minSize);
    return Faces.Companion.parseFloats(ret);
  }

  public static CvImg faceAlign(CvImg src, Face face) {
    // Alignment needs landmarks. Without them, or with null input, null is returned.
    if (src == null || face == null || face.landmarks.isEmpty()) {
      return null;
    }
    // Wrapping the face in a Faces gives native code the same float layout as Faces.toFloats.
    final float[] data = Faces.Companion.ofSingle(face).toFloats();
    final List<CvImg> faces = nativeFaceAlign(src, data);
    // Only the first aligned image is used. An empty result gives null.
    return faces.isEmpty() ? null : faces.get(0);
  }

  public static float[] faceAlignDeviations(Faces faces) {
    // An empty set returns null, not an empty array.
    if (faces.isEmpty()) {
      return null;
    }
    return nativeFaceAlignDeviations(faces.toFloats());
  }

  private static native long nativeInit(RknnOption opt);

  private static native void nativeDestroy(long ptr);

  private static native long nativeDup(long ptr);

  private static native float[] nativeForward(long ptr, CvImg img,
      float confTh, float nmsTh, int minSize);

  private static native List<CvImg> nativeFaceAlign(CvImg src, float[] faceData);

  private static native float[] nativeFaceAlignDeviations(float[] data);
}
