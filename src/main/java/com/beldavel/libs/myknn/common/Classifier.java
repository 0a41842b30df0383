/*
 * Contract for image classifiers: forward takes one image and returns its classification results.
 */
package com.beldavel.libs.myknn.common;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.myknn.model.ClassifyResult;

import java.util.List;

public interface Classifier {

    List<ClassifyResult> forward(CvImg mat);

}
