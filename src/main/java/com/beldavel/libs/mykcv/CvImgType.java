/*
 * Lists the pixel formats a CvImg can hold, each tagged with the integer code exchanged with
 * native code.
 */
package com.beldavel.libs.mykcv;

public enum CvImgType {

    /**
     * 类似OpenCV中的BGR 24位
     */
    BGR(1),

    /**
     * 类似OpenCV中的RGB 24位
     */
    RGB(2),

    /**
     * 类似OpenCV中的RGBA 32位
     */
    RGBA(3),

    /**
     * 类似OpenCV中的灰度图
     */
    GRAY(4),

    /**
     * NV21格式(YUV420sp)
     */
    NV21(5),

    /**
     * YUV420p格式
     */
    I420(6),

    /**
     * YVU420p格式,和I420不同之处在于U,V顺序相反
     */
    YV12(7),

    /**
     * HSV颜色空间
     */
    HSV(8)
    ;

    final int jniCode;

    CvImgType(int jniCode) {
        this.jniCode = jniCode;
    }
    /**
     *  获取CvImgType的By jniCode方法
     */
    public static CvImgType getByJniCode(int jniCode) {
        // Linear search over all constants; a code outside 1 to 8 throws IllegalArgumentException
        // instead of returning null.
        for (CvImgType type : values()) {
            if (type.jniCode == jniCode) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown jniCode [" + jniCode + "] for CvImgType");
    }
}
