/* Stand-in for ML Kit's face detector, under the plain rule (PlainImages): each solid-colour region of the upright image is one face. */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.PlainImages;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector implements Closeable {
    private volatile boolean closed;

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return new Task<>(null, new IllegalStateException("detector closed"));
        }
        List<Face> faces = new ArrayList<>();
        for (PlainImages.Region r : PlainImages.regions(PlainImages.upright(image))) {
            faces.add(new Face(r.bounds));
        }
        return new Task<>(faces, null);
    }

    @Override
    public void close() {
        closed = true;
    }
}
