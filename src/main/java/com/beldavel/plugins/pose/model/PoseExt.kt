/*
 * Flattens an ML Kit Pose into plain float lists, first mapping each landmark back through an
 * optional CropResizePad and then adding an x/y offset. toFloatList keeps every landmark present,
 * four floats each (x, y, z, in-frame likelihood), indexed by landmark type. toPose17FloatList
 * uses kPose33ToPose17 to pick 17 landmarks and writes three floats each (x, y, likelihood) at
 * their BodyPart positions.
 */
package com.beldavel.plugins.pose.model

import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import com.beldavel.libs.mykcv.core.CropResizePad
import com.beldavel.libs.myknn.model.BodyPart

fun Pose.toFloatList(
    x: Float = 0f,
    y: Float = 0f,
    crp: CropResizePad? = null
): List<Float> {
  // A pose with no landmarks gives an empty list rather than a zero-filled one, so "no pose" stays
  // distinct from a pose at the origin.
  if (allPoseLandmarks.isEmpty()) {
    return emptyList()
  }
  // Slots of landmark types absent from the pose stay 0.
  val rv = Array(33 * 4) { 0f }
  for (item in allPoseLandmarks) {
    // The landmark type picks the slot; for example, type 11 fills indices 44 to 47.
    val i = item.landmarkType * 4
    val pos = item.position3D
    // Coordinates are reverted through crp first and only then shifted by x and y.
    val px = if (crp == null) pos.x else crp.revertX(pos.x)
    val py = if (crp == null) pos.y else crp.revertY(pos.y)
    rv[i] = px + x
    rv[i+1] = py + y
    rv[i+2] = pos.z
    rv[i+3] = item.inFrameLikelihood
  }
  return rv.toList()
}

// maps the 33 ML Kit landmark types to the 17 keypoint positions
val kPose33ToPose17: Map<Int, Int> = mapOf(
    PoseLandmark.NOSE to BodyPart.NOSE.position,
    PoseLandmark.LEFT_EYE to BodyPart.LEFT_EYE.position,
    PoseLandmark.RIGHT_EYE to BodyPart.RIGHT_EYE.position,
    PoseLandmark.LEFT_EAR to BodyPart.LEFT_EAR.position,
    PoseLandmark.RIGHT_EAR to BodyPart.RIGHT_EAR.position,
    PoseLandmark.LEFT_SHOULDER to BodyPart.LEFT_SHOULDER.position,
    PoseLandmark.RIGHT_SHOULDER to BodyPart.RIGHT_SHOULDER.position,
    PoseLandmark.LEFT_ELBOW to BodyPart.LEFT_ELBOW.position,
    PoseLandmark.RIGHT_ELBOW to BodyPart.RIGHT_ELBOW.position,
    PoseLandmark.LEFT_WRIST to BodyPart.LEFT_WRIST.position,
    PoseLandmark.RIGHT_WRIST to BodyPart.RIGHT_WRIST.position,
    PoseLandmark.LEFT_HIP to BodyPart.LEFT_HIP.position,
    PoseLandmark.RIGHT_HIP to BodyPart.RIGHT_HIP.position,
    PoseLandmark.LEFT_KNEE to BodyPart.LEFT_KNEE.position,
    PoseLandmark.RIGHT_KNEE to BodyPart.RIGHT_KNEE.position,
    PoseLandmark.LEFT_ANKLE to BodyPart.LEFT_ANKLE.position,
    PoseLandmark.RIGHT_ANKLE to BodyPart.RIGHT_ANKLE.position,
)


fun Pose.toPose17FloatList(
    x: Float = 0f,
    y: Float = 0f,
    crp: CropResizePad? = null
): List<Float> {
  if (allPoseLandmarks.isEmpty()) {
    return emptyList()
  }
  // Unlike toFloatList, z is dropped, so each keypoint takes three slots.
  val rv = Array(17 * 3) { 0f }
  for (item in kPose33ToPose17) {
    // A BodyPart position of 5 writes indices 15, 16 and 17.
    val mi = item.value * 3
    // The landmark is read by list index equal to the ML Kit type constant.
    val landmark = allPoseLandmarks[item.key]
    val pos = landmark.position3D
    val px = if (crp == null) pos.x else crp.revertX(pos.x)
    val py = if (crp == null) pos.y else crp.revertY(pos.y)
    rv[mi] = px + x
    rv[mi+1] = py + y
    rv[mi+2] = landmark.inFrameLikelihood
  }
  return rv.toList()
}
