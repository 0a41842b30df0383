package com.beldavel.libs.myknn.tracker.bhf

import com.beldavel.libs.myknn.model.Face
import com.beldavel.libs.myknn.tracker.common.TrackBox

/**
 * One per-track snapshot of a tracked person:
 *
 * - [body]: body box, always present.
 * - [head]: head box when one is matched to [body]; null otherwise.
 * - [face]: face when one is matched to [body]; null otherwise.
 */
class BhfTrack(
    val tid: Int,
    val ts: Long,
    val sts: Long,
    val body: TrackBox,
    val head: TrackBox?,
    val face: Face?)
