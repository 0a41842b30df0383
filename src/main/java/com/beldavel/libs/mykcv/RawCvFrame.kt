/*
 * Concrete reference-counted frame that owns an RGB image and a cached BGR copy created on first
 * request. The count starts at 1; retain and release change it under the frame's lock, and once it
 * reaches zero both images are closed. The companion factories turn YV12, BGR, camera Image or
 * file input into a frame whose stored image is RGB.
 */
package com.beldavel.libs.mykcv

import android.media.Image
import com.beldavel.libs.mykcv.util.IOUtils

class RawCvFrame(
    private val mMeta: CvFrameMeta,
    private val mRgb: CvImg
) : CvFrame {

    var mBgr: CvImg? = null

    @Volatile
    var mRef = 1

    override fun meta(): CvFrameMeta {
        return mMeta
    }

    override fun rgb(): CvImg {
        return mRgb
    }

    override fun bgr(): CvImg {
        // An unlocked read returns an already cached image; otherwise the locked block below
        // converts once and stores the result.
        val result = mBgr
        if (result != null) return result

        // BGR 图像按需从 RGB 转换并缓存
        synchronized(this) {
            // Another thread may have converted it while this one waited.
            mBgr?.let { return it }
            val img = mRgb.toBGR()
            mBgr = img
            return img
        }
    }

    @Synchronized
    override fun refCnt(): Int {
        return mRef
    }

    @Synchronized
    override fun retain() {
        mRef++
    }

    @Synchronized
    override fun release() {
        mRef--
        if (mRef <= 0) {
            IOUtils.closeQuietly(mRgb)
            IOUtils.closeQuietly(mBgr)
            mBgr = null
        }
    }

    companion object {
        fun ofYV12(yv12: CvImg, meta: CvFrameMeta): RawCvFrame {
            require(yv12.type == CvImgType.YV12) { "CvImg type must be YV12" }
            val rgb = yv12.toRGB()
            return RawCvFrame(meta, rgb)
        }

        fun ofImage(image: Image, rotate: Int, ts: Long): RawCvFrame {
            val w = image.width
            val h = image.height
            // Width and height swap for 90 or 270 degree rotation; e.g. a 640x480 image rotated 90
            // gives meta 480x640, while 180 keeps 640x480.
            val meta = CvFrameMeta(ts, rotate, if (rotate % 180 == 0) w else h, if (rotate % 180 == 0) h else w)
            // The intermediate YV12 image is closed by use after conversion, so the frame keeps
            // only the RGB result.
            return CvImg.fromImage(image, rotate).use { yv12 ->
                ofYV12(yv12, meta)
            }
        }

        fun ofRgb(rgb: CvImg, meta: CvFrameMeta): RawCvFrame {
            require(rgb.type == CvImgType.RGB) { "CvImg type must be RGB" }
            return RawCvFrame(meta, rgb)
        }

        fun ofBgr(bgr: CvImg, meta: CvFrameMeta): RawCvFrame {
            require(bgr.type == CvImgType.BGR) { "CvImg type must be BGR" }
            val rgb = bgr.toRGB()
            // The given BGR image becomes the cache, so this frame now owns it and closes it on
            // final release.
            return RawCvFrame(meta, rgb).also { it.mBgr = bgr }
        }

        fun ofCvImg(img: CvImg, ts: Long): RawCvFrame {
            require(img.type == CvImgType.RGB || img.type == CvImgType.BGR || img.type == CvImgType.YV12) {
                "CvImg type must be RGB/BGR/YV12"
            }
            val meta = CvFrameMeta(ts, 0, img.w, img.h)
            return when (img.type) {
                CvImgType.YV12 -> ofYV12(img, meta)
                CvImgType.BGR -> ofBgr(img, meta)
                else -> ofRgb(img, meta)
            }
        }

        fun ofPath(path: String, ts: Long): RawCvFrame {
            val src = MykCvJni.imread(path)
            return ofCvImg(src, ts)
        }

    }
}
