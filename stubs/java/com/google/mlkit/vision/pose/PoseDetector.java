/*
 * Stand-in for ML Kit's pose detector, under the plain rule (PlainImages): the person is the largest
 * solid-colour region of the upright image, and its 33 landmarks sit at fixed fractions of that
 * region's bounds, each with likelihood 0.9 and z 0. No region gives a pose with no landmarks.
 */
package com.google.mlkit.vision.pose;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.common.internal.PlainImages;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class PoseDetector implements Closeable {
    /** x and y of each landmark type as fractions of the person's bounds (the person faces the camera). */
    private static final float[] FRACTIONS = {
            .50f, .08f, .53f, .06f, .55f, .06f, .57f, .06f, .47f, .06f, .45f, .06f, .43f, .06f,
            .60f, .07f, .40f, .07f, .53f, .11f, .47f, .11f, .70f, .20f, .30f, .20f, .80f, .35f,
            .20f, .35f, .85f, .50f, .15f, .50f, .87f, .53f, .13f, .53f, .86f, .54f, .14f, .54f,
            .84f, .53f, .16f, .53f, .60f, .52f, .40f, .52f, .62f, .74f, .38f, .74f, .62f, .94f,
            .38f, .94f, .60f, .97f, .40f, .97f, .66f, .99f, .34f, .99f};

    private volatile boolean closed;

    PoseDetector() {
    }

    public Task<Pose> process(InputImage image) {
        if (closed) {
            return new Task<>(null, new IllegalStateException("detector closed"));
        }
        Rect person = null;
        for (PlainImages.Region r : PlainImages.regions(PlainImages.upright(image))) {
            if (person == null || area(r.bounds) > area(person)) {
                person = r.bounds;
            }
        }
        List<PoseLandmark> landmarks = new ArrayList<>();
        if (person != null) {
            for (int type = 0; type < FRACTIONS.length / 2; type++) {
                float x = person.left + FRACTIONS[type * 2] * person.width();
                float y = person.top + FRACTIONS[type * 2 + 1] * person.height();
                landmarks.add(new PoseLandmark(type, PointF3D.from(x, y, 0f), 0.9f));
            }
        }
        return new Task<>(new Pose(landmarks), null);
    }

    private static int area(Rect r) {
        return r.width() * r.height();
    }

    @Override
    public void close() {
        closed = true;
    }
}
