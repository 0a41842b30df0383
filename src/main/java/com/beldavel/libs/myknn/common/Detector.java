/*
 * Contract for object detectors on a CvImg. The overload takes a score threshold and an NMS
 * threshold. Being AutoCloseable, a detector fits try-with-resources.
 */
package com.beldavel.libs.myknn.common;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.model.Detection;

import java.util.List;

public interface Detector extends AutoCloseable {
    List<Detection> forward(CvImg image);
    List<Detection> forward(CvImg image, float threshold, float nmsThreshold);
}
