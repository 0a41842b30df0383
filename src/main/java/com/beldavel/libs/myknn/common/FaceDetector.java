/*
 * Contract for face detectors returning Faces. The overload adds score and NMS thresholds and a
 * topKeep count.
 */
package com.beldavel.libs.myknn.common;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.model.Faces;

public interface FaceDetector {
    Faces forward(CvImg image);
    Faces forward(CvImg image, float threshold, float nmsThreshold, int topKeep);
}
