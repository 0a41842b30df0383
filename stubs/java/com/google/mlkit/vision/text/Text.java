/* Stand-in for ML Kit's Text: blocks of recognized lines. */
package com.google.mlkit.vision.text;

import android.graphics.Point;

import java.util.List;

/**
 * Only blocks of lines are kept: unlike ML Kit's Text, there is no getText for the whole
 * recognized string.
 */
public class Text {
    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Point[] cornerPoints;
        private final float confidence;

        Line(String text, Point[] cornerPoints, float confidence) {
            this.text = text;
            this.cornerPoints = cornerPoints;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        public Point[] getCornerPoints() {
            return cornerPoints;
        }

        public float getConfidence() {
            return confidence;
        }
    }
}
