/*
 * Stand-in for the models of the native libraries libmyknn and libnanodet (the RK3588 NPU and NanoDet):
 * the plain rule of PlainImages (every solid-colour region of at least 16x16 pixels on white or black is
 * one detection, score 0.9), with class = index of the region's colour in PALETTE, keypoints and
 * landmarks at fixed fractions of each box, the grey embedding, the dominant-colour classifier and the
 * geometry outputs, in the float layouts the Rk*Jni wrappers parse.
 */
package shadows;

import android.graphics.Rect;

import com.beldavel.libs.mykcv.CvImg;
import com.google.mlkit.vision.common.internal.PlainImages;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class PlainModels {
    /** The palette: red, green, blue, yellow, magenta, cyan, orange; a region's class is its nearest entry. */
    public static final int[] PALETTE = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xff8000};
    public static final float SCORE = 0.9f;
    /** The 17 COCO keypoints (nose, eyes, ears, shoulders, elbows, wrists, hips, knees, ankles; left then right) as x, y fractions of the box. */
    static final float[] POSE17 = {0.5f, 0.08f, 0.55f, 0.06f, 0.45f, 0.06f, 0.6f, 0.07f, 0.4f, 0.07f,
            0.7f, 0.22f, 0.3f, 0.22f, 0.78f, 0.38f, 0.22f, 0.38f, 0.82f, 0.52f, 0.18f, 0.52f,
            0.62f, 0.55f, 0.38f, 0.55f, 0.62f, 0.75f, 0.38f, 0.75f, 0.62f, 0.95f, 0.38f, 0.95f};
    /** The 5 face landmarks (eyes, nose, mouth corners) as x, y fractions of the box. */
    static final float[] FACE5 = {0.3f, 0.35f, 0.7f, 0.35f, 0.5f, 0.55f, 0.35f, 0.75f, 0.65f, 0.75f};

    private PlainModels() {
    }

    public static PlainImages.Pixels pixels(CvImg img) {
        return new PlainImages.Pixels(ShadowMykCvJni.argb(img), img.w, img.h);
    }

    public static List<PlainImages.Region> regions(CvImg img) {
        return regions(pixels(img));
    }

    /** The plain rule's regions, less the grey ones (the pads the code adds around a resized input are grey). */
    public static List<PlainImages.Region> regions(PlainImages.Pixels p) {
        List<PlainImages.Region> out = new ArrayList<>();
        for (PlainImages.Region r : PlainImages.regions(p)) {
            int c = r.color;
            int hi = Math.max((c >> 16) & 0xff, Math.max((c >> 8) & 0xff, c & 0xff));
            int lo = Math.min((c >> 16) & 0xff, Math.min((c >> 8) & 0xff, c & 0xff));
            if (hi - lo >= 48) {
                out.add(r);
            }
        }
        return out;
    }

    /** The index of the palette colour nearest to color. */
    public static int cls(int color) {
        int best = 0;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < PALETTE.length; i++) {
            int d = 0;
            for (int s = 0; s < 24; s += 8) {
                int e = ((color >> s) & 0xff) - ((PALETTE[i] >> s) & 0xff);
                d += e * e;
            }
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    public static PlainImages.Region largest(List<PlainImages.Region> regions) {
        PlainImages.Region best = null;
        for (PlainImages.Region r : regions) {
            if (best == null || area(r.bounds) > area(best.bounds)) {
                best = r;
            }
        }
        return best;
    }

    private static int area(Rect r) {
        return r.width() * r.height();
    }

    /** Detection records: left, top, right, bottom, score, cls. */
    public static float[] detections(CvImg img) {
        List<PlainImages.Region> regions = regions(img);
        float[] out = new float[regions.size() * 6];
        for (int i = 0; i < regions.size(); i++) {
            box(out, i * 6, regions.get(i));
        }
        return out;
    }

    private static void box(float[] out, int at, PlainImages.Region r) {
        out[at] = r.bounds.left;
        out[at + 1] = r.bounds.top;
        out[at + 2] = r.bounds.right;
        out[at + 3] = r.bounds.bottom;
        out[at + 4] = SCORE;
        out[at + 5] = cls(r.color);
    }

    /** x, y, score of the points at the fractions of the box (score left out when withScore is false). */
    private static int points(float[] out, int at, Rect b, float[] fractions, boolean withScore) {
        for (int k = 0; k < fractions.length; k += 2) {
            out[at++] = b.left + fractions[k] * b.width();
            out[at++] = b.top + fractions[k + 1] * b.height();
            if (withScore) {
                out[at++] = SCORE;
            }
        }
        return at;
    }

    /** YOLO pose: cnt, 17, then per region its detection record and 17 keypoints. */
    public static float[] yoloPose(CvImg img) {
        List<PlainImages.Region> regions = regions(img);
        if (regions.isEmpty()) {
            return new float[0];
        }
        int len = 6 + 17 * 3;
        float[] out = new float[2 + regions.size() * len];
        out[0] = regions.size();
        out[1] = 17;
        for (int i = 0; i < regions.size(); i++) {
            box(out, 2 + i * len, regions.get(i));
            points(out, 8 + i * len, regions.get(i).bounds, POSE17, true);
        }
        return out;
    }

    /** MoveNet: the 17 keypoints of the largest region, or none. */
    public static float[] moveNet(CvImg img) {
        PlainImages.Region r = largest(regions(img));
        if (r == null) {
            return new float[0];
        }
        float[] out = new float[17 * 3];
        points(out, 0, r.bounds, POSE17, true);
        return out;
    }

    /** Faces: cnt, 5, then per region of at least minSize a side its box, score and 5 landmarks. */
    public static float[] faces(CvImg img, int minSize) {
        List<PlainImages.Region> regions = new ArrayList<>();
        for (PlainImages.Region r : regions(img)) {
            if (r.bounds.width() >= minSize && r.bounds.height() >= minSize) {
                regions.add(r);
            }
        }
        int len = 5 + 10;
        float[] out = new float[2 + regions.size() * len];
        out[0] = regions.size();
        out[1] = 5;
        for (int i = 0; i < regions.size(); i++) {
            box(out, 2 + i * len, regions.get(i));
            points(out, 7 + i * len, regions.get(i).bounds, FACE5, false);
        }
        return out;
    }

    /** Per face of Faces' floats: the mean distance of its landmarks from their fixed fractions, over the box's long side. */
    public static float[] faceDeviations(float[] faces) {
        int n = (int) faces[0];
        int lms = (int) faces[1];
        int len = 5 + 2 * lms;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            int at = 2 + i * len;
            float w = faces[at + 2] - faces[at];
            float h = faces[at + 3] - faces[at + 1];
            float sum = 0;
            for (int k = 0; k < Math.min(lms, 5); k++) {
                float dx = faces[at + 5 + 2 * k] - (faces[at] + FACE5[2 * k] * w);
                float dy = faces[at + 6 + 2 * k] - (faces[at + 1] + FACE5[2 * k + 1] * h);
                sum += (float) Math.hypot(dx, dy);
            }
            out[i] = Math.min(1f, sum / Math.max(1, lms) / Math.max(1f, Math.max(w, h)));
        }
        return out;
    }

    /** The face crops of Faces' floats: each box of the source scaled to 112x112. */
    public static List<CvImg> faceCrops(CvImg src, float[] faces) {
        PlainImages.Pixels p = pixels(src);
        int n = (int) faces[0];
        int len = 5 + 2 * (int) faces[1];
        List<CvImg> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int at = 2 + i * len;
            int l = Math.max(0, (int) faces[at]);
            int t = Math.max(0, (int) faces[at + 1]);
            int w = Math.min(p.w, (int) Math.ceil(faces[at + 2])) - l;
            int h = Math.min(p.h, (int) Math.ceil(faces[at + 3])) - t;
            if (w > 0 && h > 0) {
                int[] crop = new int[w * h];
                for (int y = 0; y < h; y++) {
                    System.arraycopy(p.argb, (t + y) * p.w + l, crop, y * w, w);
                }
                out.add(ShadowMykCvJni.of(scaled(new PlainImages.Pixels(crop, w, h), 112, 112), 112, 112, src.type));
            }
        }
        return out;
    }

    /** Draws on the image in place. */
    public static void paint(CvImg img, Consumer<Graphics2D> painter) {
        BufferedImage canvas = new BufferedImage(img.w, img.h, BufferedImage.TYPE_INT_RGB);
        canvas.setRGB(0, 0, img.w, img.h, ShadowMykCvJni.argb(img), 0, img.w);
        Graphics2D g = canvas.createGraphics();
        painter.accept(g);
        g.dispose();
        try (CvImg drawn = ShadowMykCvJni.of(canvas.getRGB(0, 0, img.w, img.h, null, 0, img.w), img.w, img.h, img.type)) {
            drawn.copyTo(img);
        }
    }

    /** The image's pixels scaled to w x h. */
    public static int[] scaled(PlainImages.Pixels p, int w, int h) {
        BufferedImage src = new BufferedImage(p.w, p.h, BufferedImage.TYPE_INT_RGB);
        src.setRGB(0, 0, p.w, p.h, p.argb, 0, p.w);
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst.getRGB(0, 0, w, h, null, 0, w);
    }

    public static int grey(int c) {
        return PlainImages.rgbToYuv((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff)[0];
    }

    /** The embedding: 512, normalised, then the L2-normalised grey values of the input scaled to 16x32. */
    public static float[] embedding(CvImg img) {
        int[] px = scaled(pixels(img), 16, 32);
        float[] out = new float[2 + 512];
        out[0] = 512;
        out[1] = 1;
        double sum = 0;
        for (int i = 0; i < 512; i++) {
            out[2 + i] = grey(px[i]);
            sum += out[2 + i] * out[2 + i];
        }
        float norm = (float) Math.sqrt(Math.max(sum, 1e-12));
        for (int i = 0; i < 512; i++) {
            out[2 + i] /= norm;
        }
        return out;
    }

    /** The classifier: class, score pairs, the dominant palette colour (by pixels of regions) first, topK pairs. */
    public static float[] classify(CvImg img, int topK) {
        long[] count = new long[PALETTE.length];
        for (PlainImages.Region r : regions(img)) {
            count[cls(r.color)] += area(r.bounds);
        }
        long total = 0;
        for (long c : count) {
            total += c;
        }
        int k = Math.max(1, Math.min(topK, PALETTE.length));
        float[] out = new float[k * 2];
        boolean[] used = new boolean[PALETTE.length];
        for (int i = 0; i < k; i++) {
            int best = -1;
            for (int c = 0; c < PALETTE.length; c++) {
                if (!used[c] && (best < 0 || count[c] > count[best])) {
                    best = c;
                }
            }
            used[best] = true;
            out[i * 2] = best;
            out[i * 2 + 1] = total == 0 ? (i == 0 ? SCORE : 0f) : SCORE * count[best] / total;
        }
        return out;
    }
}
