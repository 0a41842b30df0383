/*
 * Stand-in for the image functions of the native library libmyknn (MykCvJni's native methods): buffers,
 * conversions, YUV reading, crop, resize and pad, perspective transform, JPEG/PNG read and write and
 * the draw calls, done in Java (javax.imageio, java.awt) on the CvImg buffers.
 */
package shadows;

import android.graphics.Rect;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.mykcv.MykCvJni;
import com.beldavel.libs.mykcv.core.CropResizePad;
import com.beldavel.libs.mykcv.core.IntColor;
import com.beldavel.libs.mykcv.geometry.PerspectiveTransform;
import com.beldavel.libs.mykcv.geometry.Point2d;
import com.beldavel.libs.mykcv.geometry.Quad2d;
import com.beldavel.libs.mykcv.geometry.Rect2d;
import com.beldavel.libs.mykcv.jump.JumpArea;
import com.google.mlkit.vision.common.internal.PlainImages;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

@Implements(MykCvJni.class)
public class ShadowMykCvJni {
    /** COCO skeleton of the 17 keypoints. */
    private static final int[] SKELETON = {15, 13, 13, 11, 16, 14, 14, 12, 11, 12, 5, 11, 6, 12, 5, 6, 5, 7, 6, 8,
            7, 9, 8, 10, 1, 2, 0, 1, 0, 2, 1, 3, 2, 4, 3, 5, 4, 6};

    /**
     * This replaces MykCvJni's own static initializer with an empty body, so whatever that
     * initializer does is skipped under Robolectric.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static ByteBuffer nativeAllocBuffer(int length) {
        return ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
    }

    /**
     * This frees nothing: the buffer from nativeAllocBuffer is an ordinary direct ByteBuffer, left
     * to the garbage collector once unreachable.
     */
    @Implementation
    protected static void nativeFreeBuffer(ByteBuffer buffer) {
    }

    @Implementation
    protected static CvImg nativeImread(String imgPath) {
        try {
            BufferedImage img = ImageIO.read(new File(imgPath));
            if (img == null) {
                throw new IllegalArgumentException("cannot read image " + imgPath);
            }
            int w = img.getWidth();
            int h = img.getHeight();
            return of(img.getRGB(0, 0, w, h, null, 0, w), w, h, CvImgType.BGR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static void nativeImwrite(CvImg img, String imgPath) {
        BufferedImage out = new BufferedImage(img.w, img.h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, img.w, img.h, argb(img), 0, img.w);
        String name = imgPath.toLowerCase();
        // Any name not ending in .png or .bmp is written as JPEG. Alpha is dropped because the
        // image is built as TYPE_INT_RGB.
        String format = name.endsWith(".png") ? "png" : name.endsWith(".bmp") ? "bmp" : "jpg";
        try {
            if (!ImageIO.write(out, format, new File(imgPath))) {
                throw new IllegalArgumentException("cannot write " + imgPath);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static CvImg nativeBgrToRgba(CvImg img) {
        return convert(img, CvImgType.RGBA);
    }

    @Implementation
    protected static CvImg nativeRgbToRgba(CvImg img) {
        return convert(img, CvImgType.RGBA);
    }

    @Implementation
    protected static CvImg nativeToRGB(CvImg img) {
        return convert(img, CvImgType.RGB);
    }

    @Implementation
    protected static CvImg nativeToBGR(CvImg img) {
        return convert(img, CvImgType.BGR);
    }

    @Implementation
    protected static CvImg nativeToYV12(CvImg img) {
        return convert(img, CvImgType.YV12);
    }

    @Implementation
    protected static CvImg nativeToGray(CvImg img) {
        return convert(img, CvImgType.GRAY);
    }

    @Implementation
    protected static void nativeCopyTo(CvImg src, CvImg des) {
        ByteBuffer s = src.data.duplicate();
        s.clear();
        ByteBuffer d = des.data.duplicate();
        d.clear();
        d.put(s);
    }

    @Implementation
    protected static CvImg nativeCrop(CvImg img, Rect2d region) {
        int l = (int) region.getLeft();
        int t = (int) region.getTop();
        int w = (int) region.getRight() - l;
        int h = (int) region.getBottom() - t;
        int[] src = argb(img);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(src, (t + y) * img.w + l, out, y * w, w);
        }
        return of(out, w, h, img.type);
    }

    @Implementation
    protected static CvImg nativeYUV420ToNV21(ByteBuffer yBuffer, int yRowStride, ByteBuffer uBuffer, int uRowStride,
                                              ByteBuffer vBuffer, int vRowStride, int uvPixelStride,
                                              int imageWidth, int imageHeight, int rotate) {
        return fromYuv(yBuffer, yRowStride, uBuffer, uRowStride, vBuffer, vRowStride, uvPixelStride, imageWidth,
                imageHeight, rotate, CvImgType.NV21);
    }

    @Implementation
    protected static CvImg nativeYUV420ToYV12(ByteBuffer yBuffer, int yRowStride, ByteBuffer uBuffer, int uRowStride,
                                              ByteBuffer vBuffer, int vRowStride, int uvPixelStride,
                                              int imageWidth, int imageHeight, int rotate) {
        return fromYuv(yBuffer, yRowStride, uBuffer, uRowStride, vBuffer, vRowStride, uvPixelStride, imageWidth,
                imageHeight, rotate, CvImgType.YV12);
    }

    @Implementation
    protected static CvImg nativeYUV420ToRGBA(ByteBuffer yBuffer, int yRowStride, ByteBuffer uBuffer, int uRowStride,
                                              ByteBuffer vBuffer, int vRowStride, int uvPixelStride,
                                              int imageWidth, int imageHeight, int rotate) {
        return fromYuv(yBuffer, yRowStride, uBuffer, uRowStride, vBuffer, vRowStride, uvPixelStride, imageWidth,
                imageHeight, rotate, CvImgType.RGBA);
    }

    @Implementation
    protected static CvImg nativePerspectiveTransform(CvImg img, Quad2d region, int w, int h) {
        PerspectiveTransform back = new PerspectiveTransform(new Quad2d(new Rect2d(0f, 0f, (float) w, (float) h)), region);
        int[] src = argb(img);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each output pixel takes its nearest source pixel, with no blending. Points that
                // map outside the source image become opaque black.
                Point2d p = back.mapPoint2d(new Point2d(x + 0.5f, y + 0.5f));
                int sx = (int) Math.floor(p.x);
                int sy = (int) Math.floor(p.y);
                out[y * w + x] = sx >= 0 && sy >= 0 && sx < img.w && sy < img.h ? src[sy * img.w + sx] : 0xff000000;
            }
        }
        return of(out, w, h, img.type);
    }

    @Implementation
    protected static CvImg nativeCropResizePad(CvImg img, CropResizePad crp) {
        Rect c = crp.getCrop();
        int[] src = argb(img);
        BufferedImage crop = new BufferedImage(c.width(), c.height(), BufferedImage.TYPE_INT_RGB);
        crop.setRGB(0, 0, c.width(), c.height(), src, c.top * img.w + c.left, img.w);
        int w = crp.getDstWidth();
        int h = crp.getDstHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        int[] pv = crp.getPadVal();
        int c0 = pv == null ? 0 : pv[0];
        int c1 = pv == null ? 0 : pv[Math.min(1, pv.length - 1)];
        int c2 = pv == null ? 0 : pv[Math.min(2, pv.length - 1)];
        // the pad values are in the image's channel order
        g.setColor(img.type == CvImgType.BGR ? new Color(c2, c1, c0) : new Color(c0, c1, c2));
        g.fillRect(0, 0, w, h);
        // Drawing uses java.awt with antialiasing, and text uses an AWT sans-serif font, so drawn
        // pixels are not expected to match the native library's output exactly.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(crop, crp.getPad().getLeft(), crp.getPad().getTop(), crp.getResize().getWidth(),
                crp.getResize().getHeight(), null);
        g.dispose();
        return of(out.getRGB(0, 0, w, h, null, 0, w), w, h, img.type);
    }

    @Implementation
    protected static void nativeDrawLine(CvImg img, Point2d point1, Point2d point2, IntColor color, int thickness) {
        draw(img, g -> {
            pen(g, color, thickness);
            g.drawLine(Math.round(point1.x), Math.round(point1.y), Math.round(point2.x), Math.round(point2.y));
        });
    }

    @Implementation
    protected static void nativeDrawRect(CvImg img, Rect2d rect2d, IntColor color, int thickness) {
        draw(img, g -> {
            pen(g, color, thickness);
            rect(g, rect2d.getLeft(), rect2d.getTop(), rect2d.getRight(), rect2d.getBottom());
        });
    }

    @Implementation
    protected static void nativeDrawQuad(CvImg img, Quad2d quad2d, IntColor color, int thickness) {
        draw(img, g -> {
            pen(g, color, thickness);
            quad(g, quad2d);
        });
    }

    @Implementation
    protected static void nativeDrawText(CvImg img, String text, float scale, int thickness, IntColor textColor,
                                         IntColor outlineColor, int corner, Point2d location) {
        draw(img, g -> {
            g.setFont(new Font(Font.SANS_SERIF, thickness > 1 ? Font.BOLD : Font.PLAIN, Math.max(8, Math.round(24 * scale))));
            FontMetrics fm = g.getFontMetrics();
            int tw = fm.stringWidth(text);
            int th = fm.getAscent() + fm.getDescent();
            // location is the offset of the text box from the corner: TL, TR, BR, BL
            int x = corner == 1 || corner == 2 ? Math.round(img.w - location.x - tw) : Math.round(location.x);
            int y = corner == 2 || corner == 3 ? Math.round(img.h - location.y - th) : Math.round(location.y);
            g.setColor(color(outlineColor));
            g.fillRect(x, y, tw, th);
            g.setColor(color(textColor));
            g.drawString(text, x, y + fm.getAscent());
        });
    }

    @Implementation
    protected static void nativeDrawDetections(CvImg img, float[] floats) {
        draw(img, g -> {
            pen(g, IntColor.Companion.getGREEN(), 2);
            for (int i = 0; i + 5 < floats.length; i += 6) {
                rect(g, floats[i], floats[i + 1], floats[i + 2], floats[i + 3]);
                g.drawString((int) floats[i + 5] + " " + Math.round(floats[i + 4] * 100) / 100f,
                        floats[i], floats[i + 1] - 2);
            }
        });
    }

    @Implementation
    protected static void nativeDrawJumpArea(CvImg img, JumpArea jumpArea) {
        draw(img, g -> {
            pen(g, IntColor.Companion.getYELLOW(), 2);
            quad(g, jumpArea.quad);
        });
    }

    @Implementation
    protected static void nativeDrawMask(CvImg img, CvImg mask, IntColor color, float alpha, float weight) {
        int[] px = argb(img);
        for (int i = 0; i < px.length; i++) {
            // The mask is read one byte per pixel by the image's pixel index, so a mask smaller
            // than the image fails on its first missing byte.
            float m = Math.min(1f, (mask.data.get(i) & 0xff) / 255f * weight) * alpha;
            int c = px[i];
            int r = Math.round(((c >> 16) & 0xff) * (1 - m) + color.getR() * m);
            int gg = Math.round(((c >> 8) & 0xff) * (1 - m) + color.getG() * m);
            int b = Math.round((c & 0xff) * (1 - m) + color.getB() * m);
            px[i] = 0xff000000 | r << 16 | gg << 8 | b;
        }
        write(img, px);
    }

    @Implementation
    protected static void nativeDrawPose17(CvImg img, float[] floats, float minScore) {
        draw(img, g -> {
            pen(g, IntColor.Companion.getGREEN(), 2);
            for (int i = 0; i + 1 < SKELETON.length; i += 2) {
                int a = SKELETON[i] * 3;
                int b = SKELETON[i + 1] * 3;
                if (b + 2 < floats.length && floats[a + 2] >= minScore && floats[b + 2] >= minScore) {
                    g.drawLine(Math.round(floats[a]), Math.round(floats[a + 1]), Math.round(floats[b]), Math.round(floats[b + 1]));
                }
            }
            g.setColor(color(IntColor.Companion.getRED()));
            for (int i = 0; i + 2 < floats.length; i += 3) {
                if (floats[i + 2] >= minScore) {
                    g.fillOval(Math.round(floats[i]) - 3, Math.round(floats[i + 1]) - 3, 6, 6);
                }
            }
        });
    }

    @Implementation
    protected static void nativeDrawFaces(CvImg img, float[] floats, float minScore) {
        draw(img, g -> {
            int n = (int) floats[0];
            int lms = (int) floats[1];
            int i = 2;
            for (int f = 0; f < n; f++, i += 5 + 2 * lms) {
                if (floats[i + 4] < minScore) {
                    continue;
                }
                pen(g, IntColor.Companion.getGREEN(), 2);
                rect(g, floats[i], floats[i + 1], floats[i + 2], floats[i + 3]);
                g.setColor(color(IntColor.Companion.getRED()));
                for (int k = 0; k < lms; k++) {
                    g.fillOval(Math.round(floats[i + 5 + 2 * k]) - 2, Math.round(floats[i + 6 + 2 * k]) - 2, 4, 4);
                }
            }
        });
    }

    // ---- pixels: every image type to and from ARGB ints ----

    private static CvImg convert(CvImg img, CvImgType type) {
        // Every conversion goes through 8-bit ARGB. Alpha is always written back as 0xff, and YUV
        // targets store each 2x2 block's mean chroma, truncated.
        return of(argb(img), img.w, img.h, type);
    }

    private static CvImg fromYuv(ByteBuffer y, int yRow, ByteBuffer u, int uRow, ByteBuffer v, int vRow, int uvPix,
                                 int w, int h, int rotate, CvImgType type) {
        PlainImages.Pixels p = PlainImages.fromYuv(y, yRow, 1, u, uRow, uvPix, v, vRow, uvPix, w, h);
        p = PlainImages.rotate(p, rotate);
        return of(p.argb, p.w, p.h, type);
    }

    /** The image's pixels as ARGB ints. */
    static int[] argb(CvImg img) {
        ByteBuffer d = img.data;
        int w = img.w;
        int h = img.h;
        int[] out = new int[w * h];
        switch (img.type) {
            case BGR:
            case RGB:
            case RGBA: {
                int n = img.type == CvImgType.RGBA ? 4 : 3;
                boolean bgr = img.type == CvImgType.BGR;
                for (int i = 0; i < out.length; i++) {
                    int c0 = d.get(i * n) & 0xff;
                    int c1 = d.get(i * n + 1) & 0xff;
                    int c2 = d.get(i * n + 2) & 0xff;
                    out[i] = 0xff000000 | (bgr ? c2 : c0) << 16 | c1 << 8 | (bgr ? c0 : c2);
                }
                return out;
            }
            case GRAY:
                for (int i = 0; i < out.length; i++) {
                    int c = d.get(i) & 0xff;
                    out[i] = 0xff000000 | c << 16 | c << 8 | c;
                }
                return out;
            case NV21:
            case YV12:
            case I420: {
                int cw = (w + 1) / 2;
                int ch = (h + 1) / 2;
                int[] at = chroma(img.type, w, h);
                int pix = img.type == CvImgType.NV21 ? 2 : 1;
                int row = img.type == CvImgType.NV21 ? cw * 2 : cw;
                for (int j = 0; j < h; j++) {
                    for (int i = 0; i < w; i++) {
                        int c = (j / 2) * row + (i / 2) * pix;
                        out[j * w + i] = PlainImages.yuvToArgb(d.get(j * w + i) & 0xff, d.get(at[0] + c) & 0xff,
                                d.get(at[1] + c) & 0xff);
                    }
                }
                return out;
            }
            default:
                throw new IllegalArgumentException("unsupported CvImg type " + img.type);
        }
    }

    /** Offsets of the U and V planes (for NV21, of the first U and V bytes). */
    private static int[] chroma(CvImgType type, int w, int h) {
        int ysize = w * h;
        int csize = ((w + 1) / 2) * ((h + 1) / 2);
        switch (type) {
            case NV21:
                return new int[]{ysize + 1, ysize};
            case YV12:
                return new int[]{ysize + csize, ysize};
            default:
                return new int[]{ysize, ysize + csize};
        }
    }

    /** A new image of type holding the ARGB pixels. */
    static CvImg of(int[] argb, int w, int h, CvImgType type) {
        CvImg img = new CvImg(h, w, type);
        write(img, argb);
        return img;
    }

    /** Writes the ARGB pixels into the image's own buffer. */
    private static void write(CvImg img, int[] argb) {
        ByteBuffer d = img.data;
        int w = img.w;
        int h = img.h;
        switch (img.type) {
            case BGR:
            case RGB:
            case RGBA: {
                int n = img.type == CvImgType.RGBA ? 4 : 3;
                boolean bgr = img.type == CvImgType.BGR;
                for (int i = 0; i < argb.length; i++) {
                    int c = argb[i];
                    int r = (c >> 16) & 0xff;
                    int b = c & 0xff;
                    d.put(i * n, (byte) (bgr ? b : r));
                    d.put(i * n + 1, (byte) (c >> 8));
                    d.put(i * n + 2, (byte) (bgr ? r : b));
                    if (n == 4) {
                        d.put(i * n + 3, (byte) 0xff);
                    }
                }
                return;
            }
            case GRAY:
                for (int i = 0; i < argb.length; i++) {
                    int c = argb[i];
                    d.put(i, (byte) PlainImages.rgbToYuv((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff)[0]);
                }
                return;
            case NV21:
            case YV12:
            case I420: {
                int cw = (w + 1) / 2;
                int[] at = chroma(img.type, w, h);
                int pix = img.type == CvImgType.NV21 ? 2 : 1;
                int row = img.type == CvImgType.NV21 ? cw * 2 : cw;
                int[] su = new int[cw * ((h + 1) / 2)];
                int[] sv = new int[su.length];
                int[] cnt = new int[su.length];
                for (int j = 0; j < h; j++) {
                    for (int i = 0; i < w; i++) {
                        int c = argb[j * w + i];
                        int[] yuv = PlainImages.rgbToYuv((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
                        d.put(j * w + i, (byte) yuv[0]);
                        int k = (j / 2) * cw + i / 2;
                        su[k] += yuv[1];
                        sv[k] += yuv[2];
                        cnt[k]++;
                    }
                }
                for (int k = 0; k < su.length; k++) {
                    int c = (k / cw) * row + (k % cw) * pix;
                    if (at[1] + c < d.capacity() && at[0] + c < d.capacity()) {
                        d.put(at[0] + c, (byte) (su[k] / cnt[k]));
                        d.put(at[1] + c, (byte) (sv[k] / cnt[k]));
                    }
                }
                return;
            }
            default:
                throw new IllegalArgumentException("unsupported CvImg type " + img.type);
        }
    }

    // ---- drawing ----

    private static void draw(CvImg img, Consumer<Graphics2D> painter) {
        BufferedImage canvas = new BufferedImage(img.w, img.h, BufferedImage.TYPE_INT_RGB);
        canvas.setRGB(0, 0, img.w, img.h, argb(img), 0, img.w);
        Graphics2D g = canvas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        painter.accept(g);
        g.dispose();
        write(img, canvas.getRGB(0, 0, img.w, img.h, null, 0, img.w));
    }

    private static Color color(IntColor c) {
        return new Color(c.getR(), c.getG(), c.getB());
    }

    private static void pen(Graphics2D g, IntColor c, int thickness) {
        g.setColor(color(c));
        g.setStroke(new BasicStroke(Math.max(1, thickness)));
    }

    private static void rect(Graphics2D g, float l, float t, float r, float b) {
        g.drawRect(Math.round(l), Math.round(t), Math.round(r - l), Math.round(b - t));
    }

    private static void quad(Graphics2D g, Quad2d q) {
        Path2D.Float p = new Path2D.Float();
        p.moveTo(q.tl.x, q.tl.y);
        p.lineTo(q.tr.x, q.tr.y);
        p.lineTo(q.br.x, q.br.y);
        p.lineTo(q.bl.x, q.bl.y);
        p.closePath();
        g.draw(p);
    }
}
