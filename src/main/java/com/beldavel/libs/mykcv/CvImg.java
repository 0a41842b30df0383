/*
 * Wraps an image buffer allocated in native memory, with its height, width, pixel format and a
 * shape of rows, width and channels derived from the format. Conversion, copy and crop go through
 * MykCvJni after checking that close has not released the buffer. close frees the buffer at most
 * once, so an instance must not be used afterwards, and the conversion methods return the same
 * instance when the format already matches.
 */
package com.beldavel.libs.mykcv;

import android.graphics.Bitmap;
import android.media.Image;

import com.beldavel.libs.mykcv.geometry.Rect2d;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class CvImg implements AutoCloseable {

    private static final String ERROR_MSG_SHAPE_NON_NEGATIVE = "Shape elements must be non negative";
    private static final String ERROR_MSG_SHAPE_NOT_NULL = "Shape must be not null";

    /**
     * Set once by close and read without the lock by isRecycled, checkRecycled and the fast path
     * of close, hence volatile.
     */
    public volatile boolean mRecycled = false;

    public final int h;
    public final int w;
    public final CvImgType type;
    public final ByteBuffer data;
    public final int[] shape;

    public static ByteBuffer allocateByteBuffer(int length){
        return MykCvJni.nativeAllocBuffer(length);
    }

    /**
     * YV12, I420 and NV21 keep the chroma after the luma rows, so rows = (h*3+1)>>1; for h=480
     * that is 1441>>1 = 720. Channels are 1 for GRAY and these YUV formats, 4 for RGBA and 3
     * otherwise, so a 480x640 YV12 image allocates 720*640*1 = 460800 bytes.
     */
    public CvImg(int h, int w, CvImgType cvImgType) {
        int numH = h;
        switch (cvImgType) {
            case YV12:
            case I420:
            case NV21:
                numH = (h * 3 + 1) >> 1;
                break;
        }

        int numC = 3;
        switch (cvImgType) {
            case GRAY:
            case I420:
            case NV21:
            case YV12:
                numC = 1;
                break;
            case RGBA:
                numC = 4;
                break;
        }

        this.h = h;
        this.w = w;
        this.type = cvImgType;
        this.data = allocateByteBuffer(numH * w * numC);
        this.shape = new int[]{numH, w, numC};
    }

    public CvImg(int h, int w, int cvImgTypeCode) {
        this(h, w, CvImgType.getByJniCode(cvImgTypeCode));
    }

    /**
     * Returns a copy so callers cannot alter the stored shape.
     */
    public int[] shape() {
        return Arrays.copyOf(this.shape, this.shape.length);
    }

    public int typeJniCode() {
        return this.type.jniCode;
    }

    public long numel() {
        return numel(this.shape);
    }

    /**
     * Multiplies the elements after rejecting null or negatives; an empty array yields 1, any zero
     * yields 0, and {720, 640, 1} yields 460800.
     */
    public static long numel(int[] shape) {
        checkShape(shape);
        int numel = 1;
        for(int i=0;i<shape.length;i++){
            numel = numel * shape[i];
        }
        return numel;
    }

    private static void checkArgument(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(Locale.US, message, args));
        }
    }

    private static void checkShape(int[] shape) {
        checkArgument(shape != null, ERROR_MSG_SHAPE_NOT_NULL);
        for (int s: shape) {
            checkArgument(s >= 0, ERROR_MSG_SHAPE_NON_NEGATIVE);
        }
    }

    /**
     * 是否已经回收
     */
    public boolean isRecycled() {
        return this.mRecycled;
    }

    /**
     * 检测是否回收，用于保护方法防止出现空指针问题
     */
    public void checkRecycled(String errorMsg) {
        if (this.mRecycled) {
            throw new IllegalStateException(errorMsg);
        }
    }

    @Override
    public void close() throws RuntimeException{
        // Unlocked check first, then a second check under the lock, so concurrent close calls free
        // the buffer only once.
        if (this.mRecycled) {
            return;
        }

        synchronized (CvImg.this) {
            if (this.mRecycled) {
                return;
            }

            mRecycled = true;
            MykCvJni.nativeFreeBuffer(this.data);
        }
    }

    /**
     * Returns this when already BGR, so a caller that closes the result must compare identity
     * first, as MykCvJni.toBitmap does.
     */
    public CvImg toBGR() {
        checkRecycled("Can't convert a recycled CvImg");
        if (this.type == CvImgType.BGR) {
            return this;
        }

        return MykCvJni.nativeToBGR(this);
    }

    public CvImg toRGB() {
        checkRecycled("Can't convert a recycled CvImg");
        if (this.type == CvImgType.RGB) {
            return this;
        }

        return MykCvJni.nativeToRGB(this);
    }

    public CvImg toYV12() {
        checkRecycled("Can't convert a recycled CvImg");
        if (this.type == CvImgType.YV12) {
            return this;
        }

        return MykCvJni.nativeToYV12(this);
    }

    public void copyTo(CvImg des) {
        checkRecycled("Can't copy a recycled CvImg");
        MykCvJni.copyTo(this, des);
    }

    /**
     * The new image has the same type, height and width, which is exactly what copyTo requires.
     */
    public CvImg copy() {
        checkRecycled("Can't copy a recycled CvImg");

        CvImg img = new CvImg(this.h, this.w, this.type);
        this.copyTo(img);
        return img;
    }

    public CvImg crop(Rect2d rect) {
        checkRecycled("Can't crop a recycled CvImg");

        return MykCvJni.crop(this, rect);
    }

    public static CvImg fromBitmap(Bitmap bitmap){
        // RGBA has 4 channels, matching the 4 bytes per pixel of ARGB_8888, so the pixel copy
        // fills the buffer exactly.
        if(!bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)){
            throw new IllegalArgumentException("Bitmap config must be ARGB_8888");
        }

        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        CvImg cvImg = new CvImg(h,w,CvImgType.RGBA);
        bitmap.copyPixelsToBuffer(cvImg.data);
        return cvImg;
    }

    public static CvImg fromImage(Image image, int rotation){
        return MykCvJni.yuv420ToYV12(image,rotation);
    }
}
