/*
 * Holds a version string and ordered boxes, and tests whether two areas are close.
 */
package com.beldavel.plugins.pose.model

class SarArea(
    val ver: String,
    val boxes: List<SarBox>
) {

  fun isCloseTo(that: SarArea): Boolean {
    if (ver != that.ver) {
      return false
    }
    if (boxes.size != that.boxes.size) {
      return false
    }
    // Boxes are paired by position, so the same boxes in another order fail; two empty lists pass.
    return boxes.zip(that.boxes).all { it.first.isCloseTo(it.second) }
  }

}
