/*
 * Saves the frame's RGB image to path through MykCvJni.imwrite.
 */
package com.beldavel.plugins.pose

import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.RawCvFrame

fun writeFaceCrop(frame: RawCvFrame, path: String) {
    MykCvJni.imwrite(frame.rgb(), path)
}
