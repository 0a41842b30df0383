package com.beldavel.libs.myknn.pipe

import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.Face

/**
 * 检测眼睛找片 的出参
 *
 * @param left 左眼睛 对补丁的覆盖度 [0,1]
 * @param right 右眼睛 对补丁的覆盖度 [0,1]
 * @param crop 图片裁剪尺寸
 *
 * @param patches 盖片列表
 * @param face 脸
 */
class EyePatchOutput(
    val left: Float,
    val right: Float,
    val crop: Rect2d,

    val leftEye: Point2d,
    val rightEye: Point2d,
    val patches: List<Detection>,
    val face: Face?,
)
