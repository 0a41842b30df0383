/* Stand-in for ML Kit's PoseDetection. */
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions;

public class PoseDetection {
    /**
     * The options are ignored in this stub, while ML Kit configures the detector it returns from
     * them.
     */
    public static PoseDetector getClient(AccuratePoseDetectorOptions options) {
        return new PoseDetector();
    }
}
