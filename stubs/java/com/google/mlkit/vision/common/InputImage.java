/* Stand-in for ML Kit's InputImage: holds the bitmap, buffer or camera image it was made from. */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;
    public static final int IMAGE_FORMAT_YV12 = ImageFormat.YV12;
    public static final int IMAGE_FORMAT_YUV_420_888 = ImageFormat.YUV_420_888;
    public static final int IMAGE_FORMAT_BITMAP = -1;

    private final Bitmap bitmap;
    private final ByteBuffer buffer;
    private final Image mediaImage;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(Bitmap bitmap, ByteBuffer buffer, Image mediaImage, int width, int height,
                       int rotationDegrees, int format) {
        // Any multiple of 90 passes here, so 360 or -90 is accepted in this stub, while ML Kit
        // accepts only 0, 90, 180 and 270.
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.mediaImage = mediaImage;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees,
                IMAGE_FORMAT_BITMAP);
    }

    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees,
                                            int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Only NV21 and YV12 are supported");
        }
        return new InputImage(null, byteBuffer, null, width, height, rotationDegrees, format);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888 && image.getFormat() != ImageFormat.JPEG) {
            throw new IllegalArgumentException("Only JPEG and YUV_420_888 are supported now");
        }
        return new InputImage(null, null, image, image.getWidth(), image.getHeight(), rotationDegrees,
                IMAGE_FORMAT_YUV_420_888);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
