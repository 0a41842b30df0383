/* Stand-in for ML Kit's AccuratePoseDetectorOptions. */
package com.google.mlkit.vision.pose.accurate;

public class AccuratePoseDetectorOptions {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    /**
     * Nothing here reads the mode, whereas ML Kit's detector behaves differently in stream and
     * single-image mode.
     */
    private final int detectorMode;

    private AccuratePoseDetectorOptions(int detectorMode) {
        this.detectorMode = detectorMode;
    }

    public static class Builder {
        private int detectorMode = STREAM_MODE;

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public AccuratePoseDetectorOptions build() {
            return new AccuratePoseDetectorOptions(detectorMode);
        }
    }
}
