/*
 * Static entry point for image work on CvImg: file reading and writing, conversion of camera Image
 * frames and Android Bitmaps, format conversion, crop, resize, perspective warp and drawing
 * overlays. Public methods validate on the Java side (format, plane count, rotation, matching
 * sizes) and then call native methods that produce result images. Temporary images made during a
 * conversion are closed here, while a returned CvImg other than the input belongs to the caller,
 * who must close it. The native libraries load in the static initializer, before any native method
 * can run.
 */
package com.beldavel.libs.mykcv;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;

import com.beldavel.libs.mykcv.core.Corner;
import com.beldavel.libs.mykcv.core.CropResizePad;
import com.beldavel.libs.mykcv.core.IntColor;
import com.beldavel.libs.mykcv.core.ResizeOption;
import com.beldavel.libs.mykcv.geometry.Point2d;
import com.beldavel.libs.mykcv.geometry.Quad2d;
import com.beldavel.libs.mykcv.geometry.Rect2d;
import com.beldavel.libs.mykcv.jump.JumpArea;
import com.beldavel.libs.mykcv.util.IOUtils;
import com.beldavel.libs.myknn.common.MyknnLoader;
import com.beldavel.libs.myknn.model.Detection;
import com.beldavel.libs.myknn.model.Face;
import com.beldavel.libs.myknn.model.Faces;
import com.beldavel.libs.myknn.model.KeyPoints;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class MykCvJni {

    static {
        // Any first use of the class runs this block, so the libraries are present before the
        // first native call.
        MyknnLoader.loadNativeLibs();
    }

    ///////////////////////////////////////////////////
    //////////////////// 文件图片操作
    ///////////////////////////////////////////////////
    /**
     * 读取图片文件
     */
    public static CvImg imread(String imgPath) {
        // Checks existence up front so a missing file fails with a clear IllegalArgumentException
        // rather than inside native reading.
        if (!new File(imgPath).exists()) {
            throw new IllegalArgumentException("file " + imgPath + " not exist");
        }
        return nativeImread(imgPath);
    }

    /**
     * 写入图片文件
     */
    public static void imwrite(CvImg img, String imgPath) {
        // Creates missing parent directories first. Non-BGR images are written through a temporary
        // BGR copy that try-with-resources frees afterwards; BGR is split out because toBGR would
        // return the caller's own image, and the try block would then close it.
        IOUtils.ensureParentDir(new File(imgPath));

        if(img.type == CvImgType.BGR) {
            nativeImwrite(img, imgPath);
        }else{
            try(CvImg bgrCvImg = img.toBGR()){
                nativeImwrite(bgrCvImg, imgPath);
            }
        }
    }

    ///////////////////////////////////////////////////
    //////////////////// Image转换到CvImg操作
    ///////////////////////////////////////////////////
    /**
     * Image yuv420_888/nv21转化为CvImg NV21
     */
    public static CvImg yuv420ToNV21(Image image, int rotate) {
        checkImage(image);
        checkRotate(rotate);

        // Plane 0 supplies luma and planes 1 and 2 the chroma, each with its row stride; only
        // plane 2's pixel stride is passed, as the single uvPixelStride argument. Width and height
        // are those of the unrotated frame.
        Image.Plane[] planes = image.getPlanes();
        return nativeYUV420ToNV21(
                planes[0].getBuffer(),
                planes[0].getRowStride(),
                planes[1].getBuffer(),
                planes[1].getRowStride(),
                planes[2].getBuffer(),
                planes[2].getRowStride(),
                planes[2].getPixelStride(),
                image.getWidth(),
                image.getHeight(),
                rotate
        );
    }

    private static void checkImage(Image image) {
        // Accepts only YUV_420_888 or NV21 with exactly three planes, because the conversions
        // index planes 0 to 2.
        int imageFormat = image.getFormat();
        if (imageFormat != ImageFormat.YUV_420_888 && imageFormat != ImageFormat.NV21) {
            throw new IllegalArgumentException("Image Format only support YUV_420_888/NV21");
        }
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length != 3) {
            throw new IllegalArgumentException("YUV_420_888/NV21 should have 3 planes");
        }
    }

    private static void checkRotate(int rotate) {
        // Rotation is in degrees and must be a quarter turn; values such as 45 or -90 throw.
        if (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270) {
            throw new IllegalArgumentException("Rotation must be one of 0/90/180/270");
        }
    }

    /**
     * Image yuv420_888转化为CvImg YV12
     */
    public static CvImg yuv420ToYV12(Image image, int rotate) {
        checkImage(image);
        checkRotate(rotate);

        // Same plane layout and checks as yuv420ToNV21; CvImg.fromImage takes this path.
        Image.Plane[] planes = image.getPlanes();
        return nativeYUV420ToYV12(
                planes[0].getBuffer(),
                planes[0].getRowStride(),
                planes[1].getBuffer(),
                planes[1].getRowStride(),
                planes[2].getBuffer(),
                planes[2].getRowStride(),
                planes[2].getPixelStride(),
                image.getWidth(),
                image.getHeight(),
                rotate
        );
    }

    /**
     * Image yuv420_888转化为CvImg RGBA
     */
    public static CvImg yuv420ToRGBA(Image image, int rotate) {
        checkImage(image);
        checkRotate(rotate);

        Image.Plane[] planes = image.getPlanes();
        return nativeYUV420ToRGBA(
                planes[0].getBuffer(),
                planes[0].getRowStride(),
                planes[1].getBuffer(),
                planes[1].getRowStride(),
                planes[2].getBuffer(),
                planes[2].getRowStride(),
                planes[2].getPixelStride(),
                image.getWidth(),
                image.getHeight(),
                rotate
        );
    }

    ///////////////////////////////////////////////////
    //////////////////// 输入输出CvImg格式转化
    ///////////////////////////////////////////////////
    /**
     * 转换为RGBA格式
     */
    public static CvImg toRgba(CvImg img) {
        // Returns the input itself when already RGBA, so callers must compare before closing the
        // result. RGB and BGR convert directly; other formats such as YV12 or GRAY go through a
        // temporary BGR image closed once the RGBA image exists.
        if(img.type == CvImgType.RGBA) {
            return img;
        } else if (img.type == CvImgType.RGB) {
            return MykCvJni.nativeRgbToRgba(img);
        } else if (img.type == CvImgType.BGR) {
            return MykCvJni.nativeBgrToRgba(img);
        } else {
            try(CvImg bgrImage = img.toBGR()){
                return MykCvJni.nativeBgrToRgba(bgrImage);
            }
        }
    }

    public static Bitmap toBitmap(CvImg img){
        // Sized w by h, matching an RGBA buffer of h*w*4 bytes.
        Bitmap bitmap = Bitmap.createBitmap(img.w, img.h, Bitmap.Config.ARGB_8888);
        CvImg rgbaImg;
        if(img.type == CvImgType.RGBA){
            rgbaImg = img;
        }else {
            rgbaImg = toRgba(img);
        }
        try {
            ByteBuffer rgbaBuf = rgbaImg.data;
            // clear resets position to 0 and limit to capacity, so the copy starts at the first
            // pixel even if an earlier read or write, such as fromBitmap's copyPixelsToBuffer,
            // moved the position.
            rgbaBuf.clear();
            bitmap.copyPixelsFromBuffer(rgbaBuf);
        }finally {
            // Only a converted image is closed; the caller's image stays open.
            if(rgbaImg!=img){
                rgbaImg.close();
            }
        }

        return bitmap;
    }

    public static void copyTo(CvImg src, CvImg des){
        // Type, height and width must all match, so both buffers have the same size before the
        // native copy.
        if(!des.type.equals(src.type)){
            throw new IllegalArgumentException("目标图片格式不一致");
        }
        if(des.h != src.h || des.w != src.w){
            throw new IllegalArgumentException("图片宽高不一致");
        }

        nativeCopyTo(src, des);
    }


    ///////////////////////////////////////////////////
    //////////////////// 变换类操作
    ///////////////////////////////////////////////////

    public static CvImg crop(CvImg img, Rect2d region){
        // The region is first clamped to the image bounds; if the clamped region is empty the call
        // throws.
        Rect2d realRegion = region.clamp(img.w, img.h);
        if(realRegion.isEmpty()){
            throw new IllegalArgumentException("截取区域不能为空");
        }
        return nativeCrop(img, realRegion);
    }

    public static CvImg resize(CvImg cvImg, ResizeOption resizeOption){
        // ResizeOption turns the source width and height into one crop, resize and pad plan, so a
        // single native call produces the result.
        CropResizePad cropResizePad = resizeOption.toCropResizePad(cvImg.w, cvImg.h);
        return cropResizePad(cvImg,cropResizePad);
    }

    public static CvImg cropResizePad(CvImg cvImg, CropResizePad cropResizePad){
        return nativeCropResizePad(cvImg, cropResizePad);
    }

    /**
     * 以区域的透视尺寸作为透视变换后的图像尺寸
     */
    public static CvImg perspectiveTransform(CvImg img, Quad2d region) {
        // The output size comes from the quadrilateral itself via getPerspectiveSize.
        Size size = region.getPerspectiveSize();
        return nativePerspectiveTransform(img, region, size.getWidth(), size.getHeight());
    }

    /**
     * 透视变换
     */
    public static CvImg perspectiveTransform(CvImg img, Quad2d region, int w, int h) {
        return nativePerspectiveTransform(img, region, w, h);
    }


    ///////////////////////////////////////////////////
    //////////////////// Native实现操作
    ///////////////////////////////////////////////////

    public static native ByteBuffer nativeAllocBuffer(int length);

    /**
     * Releases a buffer from nativeAllocBuffer; CvImg.close calls it and guards against a second
     * free.
     */
    public static native void nativeFreeBuffer(ByteBuffer buffer);


    private static native CvImg nativeImread(String imgPath);

    private static native void nativeImwrite(CvImg img, String imgPath);

    public static native CvImg nativeBgrToRgba(CvImg img);

    public static native CvImg nativeRgbToRgba(CvImg img);

    public static native CvImg nativeToRGB(CvImg img);

    public static native CvImg nativeToBGR(CvImg img);

    public static native CvImg nativeToYV12(CvImg img);

    public static native CvImg nativeToGray(CvImg img);

    private static native void nativeCopyTo(CvImg src, CvImg des);

    private static native CvImg nativeCrop(CvImg img, Rect2d realRegion);


    public static native CvImg nativeYUV420ToNV21(
            ByteBuffer yBuffer,
            int yRowStride,
            ByteBuffer uBuffer,
            int uRowStride,
            ByteBuffer vBuffer,
            int vRowStride,
            int uvPixelStride,
            int imageWidth,
            int imageHeight,
            int rotate
    );

    public static native CvImg nativeYUV420ToYV12(
            ByteBuffer yBuffer,
            int yRowStride,
            ByteBuffer uBuffer,
            int uRowStride,
            ByteBuffer vBuffer,
            int vRowStride,
            int uvPixelStride,
            int imageWidth,
            int imageHeight,
            int rotate
    );

    public static native CvImg nativeYUV420ToRGBA(
            ByteBuffer yBuffer,
            int yRowStride,
            ByteBuffer uBuffer,
            int uRowStride,
            ByteBuffer vBuffer,
            int vRowStride,
            int uvPixelStride,
            int imageWidth,
            int imageHeight,
            int rotate
    );

    private static native CvImg nativePerspectiveTransform(
            CvImg img,
            Quad2d region,
            int w,
            int h
    );

    private static native CvImg nativeCropResizePad(
            CvImg img,
            CropResizePad cropResizePad
    );

    private static native void nativeDrawLine(
            CvImg img,
            Point2d point1,
            Point2d point2,
            IntColor color,
            int thickness
    );

    private static native void nativeDrawRect(
            CvImg img,
            Rect2d rect2d,
            IntColor color,
            int thickness
    );

    private static native void nativeDrawQuad(
            CvImg img,
            Quad2d quad2d,
            IntColor color,
            int thickness
    );

    private static native void nativeDrawText(
            CvImg img,
            String text,
            float scale,
            int thickness,
            IntColor textColor,
            IntColor outlineColor,
            int corner,
            Point2d location
    );

    private static native void nativeDrawDetections(
            CvImg img,
            float [] floats
    );

    private static native void nativeDrawJumpArea(
            CvImg img,
            JumpArea jumpArea
    );

    private static native void nativeDrawMask(
            CvImg img,
            CvImg mask,
            IntColor color,
            float alpha,
            float weight
    );

    private static native void nativeDrawPose17(
            CvImg img,
            float [] floats,
            float minScore
    );

    private static native void nativeDrawFaces(
            CvImg img,
            float [] floats,
            float minScore
    );

    ///////////////////////////////////////////////////
    //////////////////// 绘图操作
    ///////////////////////////////////////////////////

    /**
     * 绘制直线
     */
    public static void drawLine(
            CvImg img,
            Point2d point1,
            Point2d point2,
            IntColor color,
            int thickness
    ){
        nativeDrawLine(img, point1, point2, color, thickness);
    }

    /**
     * 绘制矩形
     */
    public static void drawRect(
            CvImg img,
            Rect2d rect2d,
            IntColor color,
            int thickness
    ){
        nativeDrawRect(img, rect2d, color, thickness);
    }

    /**
     * 绘制四边形
     */
    public static void drawQuad(
            CvImg img,
            Quad2d quad2d,
            IntColor color,
            int thickness
    ){
        nativeDrawQuad(img, quad2d, color, thickness);
    }

    /**
     * 绘制下落区域
     */
    public static void drawJumpArea(CvImg img, JumpArea jumpArea){
        // The jump-area overlay accepts only BGR images.
        if(!img.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        nativeDrawJumpArea(img, jumpArea);
    }

    public static void drawText(
            CvImg img,
            String text,
            float scale,
            int thickness,
            IntColor textColor,
            IntColor outlineColor,
            Corner corner,
            Point2d location
    ){
        // Corner is passed by ordinal, so reordering the Corner constants changes which corner the
        // native side receives.
        nativeDrawText(
                img,
                text,
                scale,
                thickness,
                textColor,
                outlineColor,
                corner.ordinal(),
                location
        );
    }

    public static void drawDetections(CvImg img, List<Detection> detections){
        // A null or empty list draws nothing; otherwise the detections are flattened into one
        // float array for the native call.
        if(detections== null || detections.isEmpty()){
            return;
        }
        nativeDrawDetections(img, Detection.Companion.toFloats(detections));
    }

    public static void drawMask(CvImg img, CvImg mask){
        // Default overlay is red with alpha 0.8 and weight 1.0.
        drawMask(img, mask, IntColor.Companion.getRED(), 0.8f, 1.0f);
    }

    public static void drawMask(
            CvImg img,
            CvImg mask,
            IntColor color,
            float alpha,
            float weight
    ){
        // The mask must be single-channel GRAY with the same width and height as the BGR image.
        if(!img.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        if(!mask.type.equals(CvImgType.GRAY)) {
            throw new IllegalArgumentException("遮罩必须为GRAY格式");
        }
        if(img.w != mask.w || img.h != mask.h){
            throw new IllegalArgumentException("原图和遮罩图片大小不一致");
        }
        nativeDrawMask(img, mask,color, alpha, weight);
    }

    public static void drawPose17(CvImg img, KeyPoints keyPoints){
        // Default minimum score is 0.2.
        drawPose17(img, keyPoints, 0.2f);
    }

    public static void drawPose17(
            CvImg img,
            KeyPoints keyPoints,
            float minScore
    ){
        // A null KeyPoints draws nothing.
        if(keyPoints == null){
            return;
        }
        nativeDrawPose17(img, keyPoints.toFloats(), minScore);
    }

    public static void drawFace(CvImg img,Face face){
        // Wraps one face in a Faces collection so single and multiple faces share one drawing
        // path.
        drawFaces(img, Faces.Companion.ofSingle(face));
    }

    public static void drawFaces(
            CvImg img,
            Faces faces
    ){
        // Default minimum score is 0.0.
        drawFaces(img, faces, 0.0f);
    }

    public static void drawFaces(
            CvImg img,
            Faces faces,
            float minScore
    ){
        // An empty collection skips the native call.
        if(faces.isEmpty()){
            return;
        }
        nativeDrawFaces(img, faces.toFloats(), minScore);
    }

}
