/* Stand-in for ML Kit's Pose: the 33 landmarks of one person, in landmark-type order, or none. */
package com.google.mlkit.vision.pose;

import java.util.List;

public class Pose {
    private final List<PoseLandmark> landmarks;

    Pose(List<PoseLandmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<PoseLandmark> getAllPoseLandmarks() {
        return landmarks;
    }

    public PoseLandmark getPoseLandmark(int landmarkType) {
        return landmarks.isEmpty() ? null : landmarks.get(landmarkType);
    }
}
