/*
 * Stand-in for what the camera sees: the image file named by the setting camera.frames, or each image
 * of that folder in name order, again and again; a black picture when nothing is set. Each frame is
 * scaled to the size asked for (its part that a zoom crops, when one is given) and given as the Y, U and
 * V planes of 4:2:0 YUV.
 */
package shadows;

import com.google.mlkit.vision.common.internal.PlainImages;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import javax.imageio.ImageIO;

public class FrameSource {
    public static final String SETTING = "camera.frames";
    /** While paused the camera sends no frames, so the frames already queued stay there. */
    public static volatile boolean paused;
    private int index;
    /** The last frame made, and what it was made from: a still camera makes the same frame again. */
    private byte[][] last;
    private File lastFile;
    private long lastModified;
    private int lastW;
    private int lastH;
    private float[] lastPart;

    /** The next frame at w x h as {Y, U, V}, of part (left, top, right, bottom as fractions; null: all). */
    public byte[][] next(int w, int h, float[] part) {
        File file = nextFile();
        long modified = file == null ? 0 : file.lastModified();
        if (last == null || !Objects.equals(file, lastFile) || modified != lastModified || w != lastW || h != lastH
                || !Arrays.equals(part, lastPart)) {
            last = read(file, w, h, part);
            lastFile = file;
            lastModified = modified;
            lastW = w;
            lastH = h;
            lastPart = part;
        }
        return new byte[][]{last[0].clone(), last[1].clone(), last[2].clone()};
    }

    private static byte[][] read(File file, int w, int h, float[] part) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        if (file != null) {
            try {
                BufferedImage src = ImageIO.read(file);
                if (src != null) {
                    Graphics2D g = img.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    float[] p = part == null ? new float[]{0, 0, 1, 1} : part;
                    int sw = src.getWidth();
                    int sh = src.getHeight();
                    g.drawImage(src, 0, 0, w, h, Math.round(p[0] * sw), Math.round(p[1] * sh),
                            Math.round(p[2] * sw), Math.round(p[3] * sh), null);
                    g.dispose();
                }
            } catch (IOException e) {
                // an unreadable file gives a black frame
            }
        }
        return yuv(img.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    private File nextFile() {
        String setting = System.getProperty(SETTING);
        if (setting == null || setting.isEmpty()) {
            return null;
        }
        File f = new File(setting);
        if (!f.isDirectory()) {
            return f;
        }
        File[] files = f.listFiles((dir, name) -> name.matches("(?i).*\\.(jpe?g|png|bmp)"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[index++ % files.length];
    }

    static byte[][] yuv(int[] argb, int w, int h) {
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        byte[] y = new byte[w * h];
        int[] su = new int[cw * ch];
        int[] sv = new int[cw * ch];
        int[] n = new int[cw * ch];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int[] p = PlainImages.rgbToYuv((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
                y[j * w + i] = (byte) p[0];
                int k = (j / 2) * cw + i / 2;
                su[k] += p[1];
                sv[k] += p[2];
                n[k]++;
            }
        }
        byte[] u = new byte[cw * ch];
        byte[] v = new byte[cw * ch];
        for (int k = 0; k < u.length; k++) {
            u[k] = (byte) (su[k] / n[k]);
            v[k] = (byte) (sv[k] / n[k]);
        }
        return new byte[][]{y, u, v};
    }
}
