/*
 * Stand-in for the vision models' input handling and for the models themselves (shared by the ML Kit
 * stand-ins): the image as upright ARGB pixels, and the plain rule of the stand-ins, in which every
 * connected region of one solid colour on a white, black or grey (pad) background, at least 16x16 pixels, is
 * one detection.
 */
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class PlainImages {
    /** The smallest side of a detection, in input pixels. */
    public static final int MIN_SIDE = 16;

    private PlainImages() {
    }

    /** Pixels as ARGB ints, row by row. */
    public static final class Pixels {
        public final int[] argb;
        public final int w;
        public final int h;

        public Pixels(int[] argb, int w, int h) {
            this.argb = argb;
            this.w = w;
            this.h = h;
        }
    }

    /** One detection of the plain rule: its bounds (right and bottom exclusive) and its mean colour. */
    public static final class Region {
        public final Rect bounds;
        public final int color;

        Region(Rect bounds, int color) {
            this.bounds = bounds;
            this.color = color;
        }
    }

    /** The image's pixels turned upright by its rotation. */
    public static Pixels upright(InputImage image) {
        Pixels p;
        if (image.getBitmapInternal() != null) {
            Bitmap b = image.getBitmapInternal();
            int[] argb = new int[b.getWidth() * b.getHeight()];
            b.getPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            p = new Pixels(argb, b.getWidth(), b.getHeight());
        } else if (image.getMediaImage() != null) {
            p = fromImage(image.getMediaImage());
        } else {
            p = fromBuffer(image.getByteBuffer(), image.getWidth(), image.getHeight(), image.getFormat());
        }
        return rotate(p, image.getRotationDegrees());
    }

    /** A YUV_420_888 camera image as pixels. */
    public static Pixels fromImage(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 images are read");
        }
        Image.Plane[] planes = image.getPlanes();
        return fromYuv(planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride(),
                planes[1].getBuffer(), planes[1].getRowStride(), planes[1].getPixelStride(),
                planes[2].getBuffer(), planes[2].getRowStride(), planes[2].getPixelStride(),
                image.getWidth(), image.getHeight());
    }

    /** An NV21 or YV12 buffer (chroma at half width and height, rounded up) as pixels. */
    public static Pixels fromBuffer(ByteBuffer buffer, int w, int h, int format) {
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        ByteBuffer y = slice(buffer, 0);
        if (format == ImageFormat.NV21) {
            ByteBuffer vu = slice(buffer, w * h);
            return fromYuv(y, w, 1, slice(vu, 1), cw * 2, 2, vu, cw * 2, 2, w, h);
        }
        ByteBuffer v = slice(buffer, w * h);
        ByteBuffer u = slice(buffer, w * h + cw * ch);
        return fromYuv(y, w, 1, u, cw, 1, v, cw, 1, w, h);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset) {
        ByteBuffer d = buffer.duplicate();
        d.clear();
        d.position(offset);
        return d.slice();
    }

    /** Planes of 4:2:0 YUV (full range, BT.601) as pixels. */
    public static Pixels fromYuv(ByteBuffer y, int yRow, int yPix, ByteBuffer u, int uRow, int uPix,
                                 ByteBuffer v, int vRow, int vPix, int w, int h) {
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int yy = y.get(j * yRow + i * yPix) & 0xff;
                int cu = u.get((j / 2) * uRow + (i / 2) * uPix) & 0xff;
                int cv = v.get((j / 2) * vRow + (i / 2) * vPix) & 0xff;
                argb[j * w + i] = yuvToArgb(yy, cu, cv);
            }
        }
        return new Pixels(argb, w, h);
    }

    public static int yuvToArgb(int y, int u, int v) {
        int r = clamp(Math.round(y + 1.402f * (v - 128)));
        int g = clamp(Math.round(y - 0.344136f * (u - 128) - 0.714136f * (v - 128)));
        int b = clamp(Math.round(y + 1.772f * (u - 128)));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** Y, U and V of an RGB pixel (full range, BT.601). */
    public static int[] rgbToYuv(int r, int g, int b) {
        return new int[]{
                clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b)),
                clamp(Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128)),
                clamp(Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128))};
    }

    public static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }

    /** Pixels turned clockwise by degrees (0, 90, 180, 270). */
    public static Pixels rotate(Pixels p, int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        if (d == 0) {
            return p;
        }
        int w = d == 180 ? p.w : p.h;
        int h = d == 180 ? p.h : p.w;
        int[] out = new int[p.argb.length];
        for (int j = 0; j < p.h; j++) {
            for (int i = 0; i < p.w; i++) {
                int x = d == 90 ? p.h - 1 - j : d == 180 ? p.w - 1 - i : j;
                int y = d == 90 ? i : d == 180 ? p.h - 1 - j : p.w - 1 - i;
                out[y * w + x] = p.argb[j * p.w + i];
            }
        }
        return new Pixels(out, w, h);
    }

    private static boolean isBackground(int c) {
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = c & 0xff;
        return Math.min(r, Math.min(g, b)) > 200 || Math.max(r, Math.max(g, b)) < 56
                || Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 48;
    }

    private static boolean near(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff)) < 96;
    }

    /** A region starts only inside a solid colour, not on the blended edge that scaling or YUV leave around it. */
    private static boolean solid(Pixels p, int at) {
        int x = at % p.w;
        int y = at / p.w;
        return x < p.w - 1 && y < p.h - 1 && near(p.argb[at], p.argb[at + p.w + 1]) && near(p.argb[at], p.argb[at + 1])
                && near(p.argb[at], p.argb[at + p.w]);
    }

    /** The plain rule: the solid-colour regions of at least 16x16 pixels, in the order they are met row by row. */
    public static List<Region> regions(Pixels p) {
        List<Region> found = new ArrayList<>();
        boolean[] seen = new boolean[p.argb.length];
        int[] queue = new int[p.argb.length];
        for (int start = 0; start < p.argb.length; start++) {
            if (seen[start] || isBackground(p.argb[start]) || !solid(p, start)) {
                continue;
            }
            int seed = p.argb[start];
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            int l = p.w, t = p.h, r = -1, b = -1;
            long sr = 0, sg = 0, sb = 0;
            while (head < tail) {
                int at = queue[head++];
                int x = at % p.w;
                int y = at / p.w;
                int c = p.argb[at];
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
                l = Math.min(l, x);
                t = Math.min(t, y);
                r = Math.max(r, x);
                b = Math.max(b, y);
                int[] next = {x > 0 ? at - 1 : -1, x < p.w - 1 ? at + 1 : -1, y > 0 ? at - p.w : -1,
                        y < p.h - 1 ? at + p.w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && !isBackground(p.argb[n]) && near(seed, p.argb[n])) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (r - l + 1 >= MIN_SIDE && b - t + 1 >= MIN_SIDE) {
                int color = 0xff000000 | (int) (sr / tail) << 16 | (int) (sg / tail) << 8 | (int) (sb / tail);
                found.add(new Region(new Rect(l, t, r + 1, b + 1), color));
            }
        }
        return found;
    }
}
