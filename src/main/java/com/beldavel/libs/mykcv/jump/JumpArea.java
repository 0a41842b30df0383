/*
 * Measures where an image point lies along a jump ruler drawn as a quadrilateral. Each mark splits
 * the top and bottom edges at its fractions, and the segment joining the two split points is that
 * mark's line. measure finds the two mark lines that bracket the point and maps that strip onto
 * the unit square with a perspective transform. The resulting fraction is then interpolated
 * linearly between the two marks' scale values. Start (scale -offset, fraction 0) and end (scale
 * range, fraction 1) are implicit marks. The marks list holds the ones in between and is walked in
 * list order. buildMarks generates evenly spaced marks, and marksFloats flattens them for storage.
 */
package com.beldavel.libs.mykcv.jump;

import com.beldavel.libs.mykcv.geometry.Line2d;
import com.beldavel.libs.mykcv.geometry.PerspectiveTransform;
import com.beldavel.libs.mykcv.geometry.Point2d;
import com.beldavel.libs.mykcv.geometry.Quad2d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 跳跃测距区域：起点 - 刻度 - 终点。
 * <p>
 * 图像中的点经透视变换映射到量尺刻度上。
 */
public class JumpArea {
    /**
     * 默认范围 300
     */
    public static int DEFAULT_RANGE = 300;
    /**
     * With the default offset the start mark's scale is 0.
     */
    public static int DEFAULT_OFFSET = 0;
    /**
     * 终点刻度
     */
    public int range;
    /**
     * 起点刻度为 -offset
     */
    public int offset;
    /**
     * 测量区域的四边形。
     */
    public Quad2d quad;
    /**
     * true 时上下边方向反转（从右到左测量）。
     */
    public boolean rtl;
    /**
     * 量尺刻度
     */
    public List<JumpAreaMark> marks;

    /**
     * 连续均匀的刻度分布
     *
     * @param neg   负坐标范围
     * @param pos   正坐标范围
     * @param space 刻度间距
     * @return 测距量尺刻度
     */
    public static List<JumpAreaMark> buildMarks(int neg, int pos, int space, boolean allNeg) {
        // Each mark's fraction is (neg + w) / (neg + pos). Example: neg=50, pos=300, space=100
        // gives marks 0, 100, 200, and mark 100 gets t = 150/350 ≈ 0.43. The bounds -neg and pos
        // are excluded because both loops are strict, and space must be positive for the loops to
        // end.
        List<JumpAreaMark> ret = new ArrayList<>();
        if (neg != 0) {
            // Negative marks are added only when allNeg is set and at least one fits strictly
            // inside -neg. For neg=50 and space=20 they are -20 and -40.
            if (allNeg && space < neg) {
                int w = -space;
                while (w > -neg) {
                    ret.add(buildMark(w, neg, pos));
                    w -= space;
                }
            }
            ret.add(buildMark(0, neg, pos));
        }
        int w = space;
        while (w < pos) {
            ret.add(buildMark(w, neg, pos));
            w += space;
        }
        // Negative marks were added in descending order, so sorting by scale restores ascending
        // order.
        Collections.sort(ret, CMP_MARK);
        return ret;
    }

    public static JumpAreaMark buildMark(int w, int neg, int pos) {
        // t and b are equal, so each generated mark line splits both edges at the same fraction.
        float t = (neg + w) / (float) (neg + pos);
        return new JumpAreaMark(w, t, t);
    }

    public JumpArea() {
        range = DEFAULT_RANGE;
        offset = DEFAULT_OFFSET;
    }

    public JumpArea(Quad2d quad) {
        this(quad, false);
    }

    public JumpArea(Quad2d quad, boolean rtl) {
        this(quad, rtl, DEFAULT_RANGE, DEFAULT_OFFSET);
    }

    public JumpArea(Quad2d quad, boolean rtl, int range, int offset) {
        this.quad = quad;
        this.rtl = rtl;
        this.range = range;
        this.offset = offset;
    }

    public JumpArea(Quad2d quad, boolean rtl, int range, int offset, List<JumpAreaMark> marks) {
        this(quad, rtl, range, offset);
        this.marks = marks;
    }

    /**
     * 将量尺刻度按 3 个一组，转换为一个一维数组以方便保存。参见 {@link JumpAreaMark} 字段定义。
     *
     * @return 一维量尺坐标数组
     */
    public float[] marksFloats() {
        // Each mark becomes three floats: scale, t, b. A null or empty list gives a zero-length
        // array.
        if (marks == null || marks.isEmpty()) {
            return new float[0];
        }
        int n = marks.size();
        float[] ret = new float[n * 3];
        for (int i = 0; i < n; i++) {
            JumpAreaMark mark = marks.get(i);
            int p = i * 3;
            ret[p] = mark.scale;
            ret[p + 1] = mark.t;
            ret[p + 2] = mark.b;
        }
        return ret;
    }

    public JumpAreaMark start() {
        return new JumpAreaMark(-offset, 0, 0);
    }

    public JumpAreaMark end() {
        return new JumpAreaMark(range, 1, 1);
    }

    /**
     * Returns a new sorted list with start and end added; the marks field itself is left as is.
     */
    public List<JumpAreaMark> allMarks() {
        List<JumpAreaMark> all = new ArrayList<>();
        all.add(start());
        if (marks != null) {
            all.addAll(marks);
        }
        all.add(end());
        Collections.sort(all, CMP_MARK);
        return all;
    }

    /**
     * 测量给定坐标的量尺刻度
     */
    public float measure(Point2d point) {
        final Line2d top = new Line2d(quad.tl, quad.tr);
        final Line2d bottom = new Line2d(quad.bl, quad.br);

        final Line2d topLine, bottomLine;
        // With rtl, both edges are reversed so that mark fractions are taken from the other end.
        if (rtl) {
            topLine = top.reverse();
            bottomLine = bottom.reverse();
        } else {
            topLine = top;
            bottomLine = bottom;
        }

        List<JumpAreaMark> marks = this.marks;
        // With no intermediate marks, the whole quad is one strip from start to end.
        if (marks == null || marks.isEmpty()) {
            return doMeasure(point, start(), end(), topLine, bottomLine);
        }
        int n = marks.size();
        JumpAreaMark lowMark = start();
        JumpAreaMark highMark = end();
        Line2d lowLine = getMarkLine(lowMark, topLine, bottomLine);
        Line2d highLine = getMarkLine(highMark, topLine, bottomLine);
        // Equal nonzero sides for the start and end lines mean the point lies beyond both of them.
        // A 0 result is handled below as lying on that line.
        int lower = lowLine.side(point);
        int higher = highLine.side(point);
        if (lower == 0) {
            return doMeasure(point, lowMark, marks.get(0), topLine, bottomLine);
        }
        if (higher == 0) {
            // The arguments are in reverse order, so the end line maps to u = 0 and the result is
            // exactly range.
            return doMeasure(point, highMark, marks.get(n - 1), topLine, bottomLine);
        }

        // Extrapolates from the nearer end's strip, judged by distance to each line's top point. A
        // u outside [0, 1] gives a scale below -offset or above range.
        if (lower == higher) {
            // 点在起点线和终点线之外，取较近的一端
            if (point.distanceTo(lowLine.p1) < point.distanceTo(highLine.p1)) {
                return doMeasure(point, lowMark, marks.get(0), topLine, bottomLine);
            } else {
                return doMeasure(point, highMark, marks.get(n - 1), topLine, bottomLine);
            }
        }

        // 在起点线和终点线之间
        for (JumpAreaMark mark : marks) {
            Line2d line = getMarkLine(mark, topLine, bottomLine);
            if (line.side(point) != lower) {
                // 找到了在目标点下一刻度线，那么就在前一刻度线和下一刻度线之间内插
                highMark = mark;
                return doMeasure(point, lowMark, highMark, topLine, bottomLine);
            }
            lowMark = mark;
        }

        // The point is past every intermediate mark, so the strip runs from the last mark to end.
        return doMeasure(point, lowMark, highMark, topLine, bottomLine);
    }

    /**
     * 跳跃区域的刻度线。刻度线连接上下两条边按刻度比例的分割点。
     *
     * @param mark   刻度
     * @param topLine 上边
     * @param bottomLine 下边
     * @return 刻度在上边和下边之间的分割线
     */
    public static Line2d getMarkLine(JumpAreaMark mark, Line2d topLine, Line2d bottomLine) {
        // Separate top and bottom fractions let a mark line be slanted relative to the edges.
        return new Line2d(topLine.point(mark.t), bottomLine.point(mark.b));
    }

    /**
     * 透视变换
     * <p>
     * 1. 坐标映射
     * 2. 考虑量尺刻度
     *
     * @param point 需要测量的点
     * @param lower 量尺刻度范围以下限
     * @param upper 量尺刻度范围以上限
     * @param topLine 上边
     * @param bottomLine 下边
     * @return 在两刻度之间插值得到的刻度
     */
    private static float doMeasure(Point2d point, JumpAreaMark lower, JumpAreaMark upper, Line2d topLine, Line2d bottomLine) {

        // Corners of the strip between the two mark lines; a fresh 8x8 solve runs for each
        // measurement.
        Point2d upperLeft = topLine.point(lower.t);
        Point2d upperRight = topLine.point(upper.t);
        Point2d lowerLeft = bottomLine.point(lower.b);
        Point2d lowerRight = bottomLine.point(upper.b);

        Quad2d src = Quad2d.Companion.fromPoints(upperLeft, upperRight, lowerRight, lowerLeft);
        PerspectiveTransform transform = new PerspectiveTransform(src, Quad2d.Companion.getUnit());
        Point2d warped = transform.mapPoint2d(point);

        // warped.x already runs from the lower mark (0) to the upper one (1), whichever way the
        // marks run along the x axis.
        float u = warped.x;
        // Example: lower scale 100, upper scale 200 and u = 0.25 give 100 + 25 = 125.
        float tScale = (upper.scale - lower.scale) * u;
        return lower.scale + tScale;
    }

    /**
     * Ascending by scale; Integer.compare avoids the overflow that subtracting scales could cause.
     */
    public static Comparator<JumpAreaMark> CMP_MARK = (mark1, mark2) -> Integer.compare(mark1.scale, mark2.scale);

    /**
     * 测量跳跃范围刻度
     */
    public static class JumpAreaMark {
        /**
         * 刻度值，与 range、offset 同单位
         */
        public int scale;
        /**
         * Fraction along the top edge, 0 at the start corner and 1 at the end corner.
         */
        public float t;
        /**
         * Fraction along the bottom edge, on the same 0 to 1 scale as t.
         */
        public float b;

        public JumpAreaMark() {
        }

        public JumpAreaMark(int scale, float t, float b) {
            this.scale = scale;
            this.t = t;
            this.b = b;
        }
    }
}
