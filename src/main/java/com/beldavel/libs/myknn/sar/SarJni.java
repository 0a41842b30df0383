/*
 * Static helpers that hand images and geometry to native code. The native libraries are loaded
 * when the class initializes, before any native method runs. transform warps a source quad into a
 * new image sized by the mapping. The frame-based findFingertip and difference take the quads,
 * gray and RGB images from one frame but geometry from the other frame's mapping. drawBoard draws
 * the mapping's mark lines clipped to its destination rectangle.
 */
package com.beldavel.libs.myknn.sar;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.geometry.Line2d;
import com.beldavel.libs.mykcv.geometry.Quad2d;
import com.beldavel.libs.mykcv.geometry.Rect2d;
import com.beldavel.libs.myknn.common.MyknnLoader;

import java.util.List;

public class SarJni {
    static {
        MyknnLoader.loadNativeLibs();
    }

    public static CvImg transform(CvImg img, SarMapping mapping) {
        // The output is allocated here with height dstH, width dstW and the source's pixel type,
        // so the native side only fills it.
        CvImg out = new CvImg(mapping.getDstH(), mapping.getDstW(), img.type);

        nativeTransform(img, out, mapping.getSrcQuad(), mapping.getDstRect());

        return out;
    }

    public static CvImg toGray(CvImg img) {
        return nativeToGray(img);
    }

    public static int findFingertip(CvImg gray, CvImg otherGray, CvImg rgb, List<Quad2d> quads, SarMapping mapping) {
        // Quads are flattened to a float array because the native signature accepts primitives
        // rather than a Java list.
        return nativeFindFingertip(gray, otherGray, rgb, Quad2d.Companion.toFloats(quads), mapping.getDiffRect(), mapping.getDstRect(), mapping.getRtl());
    }

    /**
     * @see #findFingertip(CvImg, CvImg, CvImg, List, SarMapping)
     */
    public static int findFingertip(SarFrame frame, SarFrame otherFrame) {
        List<Quad2d> quads = frame.getQuads();
        float[] floats = Quad2d.Companion.toFloats(quads);

        // diffRect, dstRect and rtl come from otherFrame's mapping, not frame's, so swapping the
        // arguments changes both the images and the geometry used.
        SarMapping otherMapping = otherFrame.getMapping();

        return nativeFindFingertip(frame.getGray(), otherFrame.getGray(), frame.getRgb(), floats,
                otherMapping.getDiffRect(),
                otherMapping.getDstRect(), otherMapping.getRtl());
    }

    public static CvImg difference(SarFrame frame, SarFrame otherFrame) {
        List<Quad2d> quads = frame.getQuads();
        float[] floats = Quad2d.Companion.toFloats(quads);

        SarMapping otherMapping = otherFrame.getMapping();

        // Unlike findFingertip, only diffRect is passed; dstRect and the rtl flag are not used
        // here.
        return nativeDifference(frame.getGray(), otherFrame.getGray(), frame.getRgb(), floats,
                otherMapping.getDiffRect());
    }

    public static void drawBoard(CvImg img, SarMapping mapping, int color) {
        List<Line2d> lines = mapping.getMarkLines();
        // Mark lines are flattened to floats before drawing in the given color.
        float[] lineFloats = Line2d.Companion.toFloats(lines);

        nativeDrawBoard(img, lineFloats, color, mapping.getDstRect());
    }

    private static native void nativeDrawBoard(CvImg img, float[] lines, int color, Rect2d dstRect);

    /**
     * dst data convert from src by the transform from srcQuad to dstRect
     */
    private static native void nativeTransform(CvImg src, CvImg dst, Quad2d srcQuad, Rect2d dstRect);


    private static native CvImg nativeToGray(CvImg img);

    private static native int nativeFindFingertip(CvImg gray, CvImg otherGray, CvImg rgb, float[] quads, Rect2d diffRect, Rect2d dstRect, boolean rtl);

    private static native CvImg nativeDifference(CvImg gray, CvImg otherGray, CvImg rgb, float[] quads, Rect2d diffRect);
}
