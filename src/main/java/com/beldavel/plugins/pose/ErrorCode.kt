/*
 * Error codes sent to Dart: DartMessenger.error uses a constant's name as the error code and its
 * desc as the message whenever no other message is given.
 */
package com.beldavel.plugins.pose

enum class ErrorCode(val desc: String) {
    ARG_001("参数错误"),
    COM_001("创建文件失败"),
    COM_002("系统不支持"),
    COM_003("图片分析失败"),

    CAM_001("不存在相机实例"),
    CAM_002("相机未初始化"),
    CAM_003("找不到相关图片帧"),
    CAM_004("无法访问相机"),
    CAM_005("相机已关闭"),

    SAR_OO1("坐位体前屈参数错误"),
    SAR_002("当前不在坐位体前屈模式下"),
    SAR_003("坐位体前屈模式未初始化"),
    SAR_004("坐位体前屈运动开启失败"),
    SAR_005("坐位体前屈运动关闭失败"),

    FACE_001("人脸特征值计算失败"),
    FACE_002("人脸库加载失败"),
    FACE_003("人脸搜索失败"),
    FACE_004("人脸截图失败"),
    FACE_005("人脸截图保存失败"),
    FACE_006("人脸截图搜索失败"),

    TOUCH_001("摸高测量失败"),

    JUMP_001("跳远垫识别失败")
}
