/*
 * Builds each model wrapper in two steps: the suspending FileCaches.fetch turns the model
 * reference in an RkModelMeta into a local File, and then the wrapper's constructor receives that
 * file's absolute path together with the same meta. Every factory follows this path and keeps no
 * state of its own, so the factories can be called in any order, and each call constructs a new
 * wrapper. Eight factories default their meta to an RkModelFiles entry, while retinaface and
 * classify need the caller to supply one.
 */
package com.beldavel.libs.myknn.rknn

import android.content.Context
import com.beldavel.libs.mykcv.util.FileCaches
import java.io.File

object RkModels {
    /** YOLOv8 */
    suspend fun yolov8(
        appCtx: Context,
        meta: RkModelMeta = RkModelFiles.yolov8n_640x384
    ): RkYOLOv8Jni {
        // Suspends until fetch returns a File; the wrapper gets only the path string plus meta, so
        // the meta must describe the same model the path points to.
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkYOLOv8Jni(file.absolutePath, meta)
    }

    /** YOLOv5-relu  */
    suspend fun yolov5(
        appCtx: Context, meta: RkModelMeta = RkModelFiles.yolov5s_relu
    ): RkYOLOv5Jni {
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkYOLOv5Jni(file.absolutePath, meta)
    }

    /** MoveNet */
    suspend fun movenet(
        appCtx: Context,
        meta: RkModelMeta = RkModelFiles.movenet_thunder_4
    ): RkMoveNetJni {
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkMoveNetJni(file.absolutePath, meta)
    }

    /** YOLOv8-pose */
    suspend fun yolov8Pose(
        appCtx: Context,
        meta: RkModelMeta = RkModelFiles.yolov8s_pose_384x640
    ): RkYOLOv8PoseJni {
        // If fetch throws, the exception leaves this call and no wrapper is constructed.
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkYOLOv8PoseJni(file.absolutePath, meta)
    }

    /** SCRFD 人脸 */
    suspend fun scrfd(
        appCtx: Context,
        meta: RkModelMeta = RkModelFiles.scrfd_640x384
    ): RkScrfdJni {
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkScrfdJni(file.absolutePath, meta)
    }

    /** RetinaFace 人脸 */
    suspend fun retinaface(
        appCtx: Context, meta: RkModelMeta
    ): RkRetinaFaceJni {
        // There is no default here, so the caller's meta alone decides which model file is fetched
        // and handed to the wrapper.
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkRetinaFaceJni(file.absolutePath, meta)
    }

    /** ArcFace 人脸 */
    suspend fun arcface(
        appCtx: Context,
        meta: RkModelMeta = RkModelFiles.arcface
    ): RkArcFaceJni {
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkArcFaceJni(file.absolutePath, meta)
    }

    /** 通用分类 */
    suspend fun classify(
        appCtx: Context,
        meta: RkModelMeta
    ): RkClassifyJni {
        // One wrapper type serves whatever classification model the supplied meta names.
        val file: File = FileCaches.fetch(meta.model, appCtx)
        return RkClassifyJni(file.absolutePath, meta)
    }

    /** KKNet Shoe  */
    suspend fun shoe(
        appCtx: Context,
        meta: RkModelMeta = RkModelFiles.shoe_224x224_kknet
    ): RkShoeJni {
        val file = FileCaches.fetch(meta.model, appCtx)
        return RkShoeJni(file.absolutePath, meta)
    }

    /** SarBlob  */
    suspend fun sarBlob(
        appCtx: Context,
        meta: RkModelMeta = RkModelFiles.sar_blob
    ): RkSarBlobJni {
        val file = FileCaches.fetch(meta.model, appCtx)
        return RkSarBlobJni(file.absolutePath, meta)
    }
}
