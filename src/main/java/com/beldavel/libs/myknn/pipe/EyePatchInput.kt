package com.beldavel.libs.myknn.pipe

import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Rect2d

/**
 * 检测眼睛找片 的入参
 *
 * @param crop 图片裁剪尺寸
 * @param leftEye 左眼睛位置(左右依据系统定义, 即我的左眼的坐标)
 * @param rightEye 右眼睛位置
 */
class EyePatchInput(
    val crop: Rect2d,
    val leftEye: Point2d,
    val rightEye: Point2d,
)
