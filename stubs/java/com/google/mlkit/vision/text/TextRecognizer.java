/*
 * Stand-in for ML Kit's Latin text recognizer: hands the upright image to Debian's tesseract
 * (package tesseract-ocr) and reads back its words, grouped into lines and blocks.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.PlainImages;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TextRecognizer implements Closeable {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        File png = null;
        try {
            PlainImages.Pixels p = PlainImages.upright(image);
            BufferedImage img = new BufferedImage(p.w, p.h, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, p.w, p.h, p.argb, 0, p.w);
            png = File.createTempFile("ocr", ".png");
            ImageIO.write(img, "png", png);
            Process proc = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "--psm", "6", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // words of one line: key block/paragraph/line, value rows of left, top, width, height, conf, text
            Map<String, List<String[]>> lines = new LinkedHashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = in.readLine()) != null) {
                    String[] f = row.split("\t", -1);
                    if (f.length == 12 && f[0].equals("5") && !f[11].isBlank()) {
                        lines.computeIfAbsent(f[2] + "/" + f[3] + "/" + f[4], k -> new ArrayList<>()).add(f);
                    }
                }
            }
            if (proc.waitFor() != 0) {
                throw new IllegalStateException("tesseract failed");
            }
            Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
            for (Map.Entry<String, List<String[]>> e : lines.entrySet()) {
                int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = 0, b = 0;
                float conf = 0;
                StringBuilder text = new StringBuilder();
                for (String[] f : e.getValue()) {
                    int x = Integer.parseInt(f[6]), y = Integer.parseInt(f[7]);
                    l = Math.min(l, x);
                    t = Math.min(t, y);
                    r = Math.max(r, x + Integer.parseInt(f[8]));
                    b = Math.max(b, y + Integer.parseInt(f[9]));
                    conf += Float.parseFloat(f[10]) / 100f;
                    text.append(text.length() == 0 ? "" : " ").append(f[11]);
                }
                // The corners always form an upright box around the line's words, whereas ML Kit's
                // corner points can follow tilted text.
                Point[] corners = {new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b)};
                // Blocks come from tesseract's block numbers and lines from its line numbers, not
                // from ML Kit's own layout analysis.
                blocks.computeIfAbsent(e.getKey().split("/")[0], k -> new ArrayList<>())
                        .add(new Text.Line(text.toString(), corners, conf / e.getValue().size()));
            }
            List<Text.TextBlock> result = new ArrayList<>();
            for (List<Text.Line> block : blocks.values()) {
                result.add(new Text.TextBlock(block));
            }
            return new Task<>(new Text(result), null);
        } catch (Exception e) {
            // Any failure, including a missing tesseract binary or a nonzero exit, becomes a
            // failed Task rather than a thrown exception.
            return new Task<>(null, e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    /**
     * Closing does nothing in this stub, and process keeps working after it.
     */
    @Override
    public void close() {
    }
}
