/*
 * Stand-in for the native image work of SarJni in libmyknn, done in Java: the perspective transform of
 * the board, grey, the difference to the background, the fingertip (the farthest column, in the jump's
 * direction, where the frame differs from the background inside diffRect) and the board's mark lines.
 */
package shadows;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.mykcv.geometry.PerspectiveTransform;
import com.beldavel.libs.mykcv.geometry.Point2d;
import com.beldavel.libs.mykcv.geometry.Quad2d;
import com.beldavel.libs.mykcv.geometry.Rect2d;
import com.beldavel.libs.myknn.sar.SarJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * Pixels are handled in Java: for each destination pixel centre, nativeTransform takes the source
 * pixel containing it through the inverse quad mapping, or opaque black outside the source; diff
 * leaves zero outside diffRect; the other methods never read rgb, quads or dstRect.
 */
@Implements(SarJni.class)
public class ShadowSarJni {
    /** The smallest grey difference that counts as a change. */
    static final int DIFF = 40;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeTransform(CvImg src, CvImg dst, Quad2d srcQuad, Rect2d dstRect) {
        int[] in = ShadowMykCvJni.argb(src);
        int[] out = new int[dst.w * dst.h];
        PerspectiveTransform back = new PerspectiveTransform(new Quad2d(dstRect), srcQuad);
        for (int y = 0; y < dst.h; y++) {
            for (int x = 0; x < dst.w; x++) {
                Point2d p = back.mapPoint2d(new Point2d(x + 0.5f, y + 0.5f));
                int sx = (int) Math.floor(p.x);
                int sy = (int) Math.floor(p.y);
                out[y * dst.w + x] = sx >= 0 && sy >= 0 && sx < src.w && sy < src.h ? in[sy * src.w + sx] : 0xff000000;
            }
        }
        try (CvImg img = ShadowMykCvJni.of(out, dst.w, dst.h, dst.type)) {
            img.copyTo(dst);
        }
    }

    @Implementation
    protected static CvImg nativeToGray(CvImg img) {
        return ShadowMykCvJni.of(ShadowMykCvJni.argb(img), img.w, img.h, CvImgType.GRAY);
    }

    private static int[] diff(CvImg gray, CvImg otherGray, Rect2d diffRect) {
        int[] d = new int[gray.w * gray.h];
        for (int y = Math.max(0, (int) diffRect.getTop()); y < Math.min(gray.h, (int) diffRect.getBottom()); y++) {
            for (int x = Math.max(0, (int) diffRect.getLeft()); x < Math.min(gray.w, (int) diffRect.getRight()); x++) {
                int i = y * gray.w + x;
                d[i] = Math.abs((gray.data.get(i) & 0xff) - (otherGray.data.get(i) & 0xff));
            }
        }
        return d;
    }

    @Implementation
    protected static CvImg nativeDifference(CvImg gray, CvImg otherGray, CvImg rgb, float[] quads, Rect2d diffRect) {
        int[] d = diff(gray, otherGray, diffRect);
        CvImg out = new CvImg(gray.h, gray.w, CvImgType.GRAY);
        for (int i = 0; i < d.length; i++) {
            out.data.put(i, (byte) d[i]);
        }
        return out;
    }

    @Implementation
    protected static int nativeFindFingertip(CvImg gray, CvImg otherGray, CvImg rgb, float[] quads, Rect2d diffRect,
                                             Rect2d dstRect, boolean rtl) {
        int[] d = diff(gray, otherGray, diffRect);
        // Stays -1 when no pixel inside diffRect differs by DIFF or more.
        int tip = -1;
        for (int i = 0; i < d.length; i++) {
            int x = i % gray.w;
            if (d[i] >= DIFF && (tip < 0 || (rtl ? x < tip : x > tip))) {
                tip = x;
            }
        }
        return tip;
    }

    @Implementation
    protected static void nativeDrawBoard(CvImg img, float[] lines, int color, Rect2d dstRect) {
        PlainModels.paint(img, g -> {
            g.setColor(new Color(color, false));
            g.setStroke(new BasicStroke(1));
            for (int i = 0; i + 3 < lines.length; i += 4) {
                g.drawLine(Math.round(lines[i]), Math.round(lines[i + 1]), Math.round(lines[i + 2]), Math.round(lines[i + 3]));
            }
        });
    }
}
