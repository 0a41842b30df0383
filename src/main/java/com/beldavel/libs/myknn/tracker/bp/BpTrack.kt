/*
 * Holds one tracked body: track id, frame time, box time, box and pose.
 */
package com.beldavel.libs.myknn.tracker.bp

import com.beldavel.libs.myknn.model.YOLOPose
import com.beldavel.libs.myknn.tracker.common.TrackBox

class BpTrack(val tid: Int, val ts: Long, val sts: Long, val body: TrackBox, val pose: YOLOPose)
