package com.beldavel.libs.nanodet;

/**
 * One NanoDet detection: the box as left x, top y, width and height in input pixels.
 */
public class DetBox {
    public float x;
    public float y;
    public float w;
    public float h;
    public int classId;
    public float score;
    public String label;
}
