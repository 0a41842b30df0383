/*
 * Holds a platform string, cache directory path, integer version and model metadata list.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.myknn.rknn.RkModelMeta

class MyknnInfo(
  val platform: String,
  val cacheDir: String,
  val faceVer: Int,
  val rknnModels: List<RkModelMeta>,
)
