/*
 * Builds a 3x3 perspective transform (homography) that maps the four corners of a source quad onto
 * the four corners of a destination quad. It does this by solving an 8x8 linear system, with the
 * bottom-right entry fixed at 1. The constructor solves the matrix once and keeps it. mapPoint2d
 * multiplies a point in homogeneous form and divides by w. invert lazily builds and caches a
 * second transform with the two quads swapped, solving again rather than inverting the matrix.
 */
package com.beldavel.libs.mykcv.geometry;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * 两个四边形之间的透视变换（或单应性）。
 */
public class PerspectiveTransform {

    /**
     * Cached reverse transform, filled by the first invert call and returned unchanged afterwards.
     */
    PerspectiveTransform _inv = null;
    final Quad2d src;
    final Quad2d dst;
    /**
     * 正向变换矩阵：（u, v, 1.0）->（x, y, w）
     */
    final SimpleMatrix mat;

    /**
     * 根据两个四边形（四个点）构建透视变换
     *
     * @param src 源四边形
     * @param dst 目标四边形
     */
    public PerspectiveTransform(Quad2d src, Quad2d dst) {
        this.src = src;
        this.dst = dst;
        this.mat = buildMatrix(src, dst);
    }

    /**
     * 构建透视变换矩阵
     *
     * @param src 源四边形
     * @param dst 目标四边形
     */
    public static SimpleMatrix buildMatrix(Quad2d src, Quad2d dst) {
        // Unknowns are h00..h21 in row-major order. Each corner pair gives x' = (h00 x + h01 y +
        // h02) - h20 x x' - h21 y x', and likewise for y'. Rows 0-3 hold the x' equations and rows
        // 4-7 the y' equations, for tl, tr, br, bl. Example: a source corner (2, 3) sent to x' =
        // 10 gives row [2, 3, 1, 0, 0, 0, -20, -30] with right-hand side 10.
        float[][] A = new float[8][8];
        float[] b = new float[]{
                dst.tl.x,
                dst.tr.x,
                dst.br.x,
                dst.bl.x,
                dst.tl.y,
                dst.tr.y,
                dst.br.y,
                dst.bl.y};

        A[0][0] = A[4][3] = src.tl.x;
        A[0][1] = A[4][4] = src.tl.y;
        A[1][0] = A[5][3] = src.tr.x;
        A[1][1] = A[5][4] = src.tr.y;
        A[2][0] = A[6][3] = src.br.x;
        A[2][1] = A[6][4] = src.br.y;
        A[3][0] = A[7][3] = src.bl.x;
        A[3][1] = A[7][4] = src.bl.y;

        // Coefficients of the translation terms h02 and h12.
        A[0][2] = A[1][2] = A[2][2] = A[3][2] = 1;
        A[4][5] = A[5][5] = A[6][5] = A[7][5] = 1;

        A[0][6] = -src.tl.x * dst.tl.x;
        A[0][7] = -src.tl.y * dst.tl.x;
        A[1][6] = -src.tr.x * dst.tr.x;
        A[1][7] = -src.tr.y * dst.tr.x;
        A[2][6] = -src.br.x * dst.br.x;
        A[2][7] = -src.br.y * dst.br.x;
        A[3][6] = -src.bl.x * dst.bl.x;
        A[3][7] = -src.bl.y * dst.bl.x;

        A[4][6] = -src.tl.x * dst.tl.y;
        A[4][7] = -src.tl.y * dst.tl.y;
        A[5][6] = -src.tr.x * dst.tr.y;
        A[5][7] = -src.tr.y * dst.tr.y;
        A[6][6] = -src.br.x * dst.br.y;
        A[6][7] = -src.br.y * dst.br.y;
        A[7][6] = -src.bl.x * dst.bl.y;
        A[7][7] = -src.bl.y * dst.bl.y;

        try {
            // Degenerate quads, such as repeated corners or three collinear corners, make A
            // singular. The double solution is narrowed back to float.
            SimpleMatrix result = new SimpleMatrix(A).solve(new SimpleMatrix(b));
            float[][] m = new float[3][3];
            m[0][0] = (float)result.get(0); m[0][1] = (float)result.get(1); m[0][2] = (float)result.get(2);
            m[1][0] = (float)result.get(3); m[1][1] = (float)result.get(4); m[1][2] = (float)result.get(5);
            m[2][0] = (float)result.get(6); m[2][1] = (float)result.get(7); m[2][2] = 1.0F;
            return new SimpleMatrix(m);
        } catch (SingularMatrixException e) {
            // Surfaces a singular system as invalid input quads rather than as a solver exception.
            throw new IllegalArgumentException("无法求解透视变换矩阵");
        }
    }

    /**
     * Maps p from source-quad coordinates to destination-quad coordinates, so src.tl lands on
     * dst.tl up to float rounding.
     */
    public Point2d mapPoint2d(Point2d p) {
        // Homogeneous divide by w; a point on the line sent to infinity gives w = 0 and infinite
        // or NaN coordinates.
        SimpleMatrix result = this.mat.mult(new SimpleMatrix(new float[]{p.x, p.y, 1.0F}));
        float x = (float)result.get(0);
        float y = (float)result.get(1);
        float w = (float)result.get(2);
        return new Point2d(x / w, y / w);
    }
    /**
     * 获取反向变换（PerspectiveTransform）
     *
     * @return 反向变换
     */
    public PerspectiveTransform invert() {
        // The new transform's own _inv stays null, so invert().invert() builds a third object
        // instead of returning this one.
        PerspectiveTransform ret = _inv;
        if (ret == null) {
            ret = new PerspectiveTransform(this.dst, this.src);
            _inv = ret;
        }
        return ret;
    }
}
