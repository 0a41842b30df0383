/*
 * Builds a description of the platform, cache directory, face-recognition version and fixed list
 * of RKNN model files, and fetches those models into the file cache, but only on rk3588.
 * fetchMyknnModels starts one coroutine per model and waits for all of them. Each coroutine
 * switches to the IO dispatcher and calls FileCaches.fetch. The coroutines run concurrently and
 * share one JobContext: each records its failure and processed counts there and sends a progress
 * update after every model.
 */
package com.beldavel.plugins.pose.func

import com.beldavel.libs.mykcv.util.FileCaches
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModelMeta
import com.beldavel.plugins.pose.model.JobContext
import com.beldavel.plugins.pose.model.JobProgress
import com.beldavel.plugins.pose.model.MyknnInfo
import com.beldavel.plugins.pose.utils.SystemInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class MyknnManager(val analyzerContext: AnalyzerContext) {
    companion object {
        // 人脸识别的算法版本序号
        const val sFaceVer = 3
    }

    /**
     * A new list is built on each call. Every entry is fetched on rk3588, so adding a model here
     * also raises the job total.
     */
    fun getMyknnInfo(): MyknnInfo {
        val myknnModels = mutableListOf(
            RkModelFiles.bh_640x384,
            RkModelFiles.scrfd_320,
            RkModelFiles.scrfd_640x384,
            RkModelFiles.arcface,
            RkModelFiles.movenet_thunder_4,
            RkModelFiles.person_640x384,
            RkModelFiles.person_256x256,
            RkModelFiles.shoe_224x224_kknet,
            RkModelFiles.yolov8n_640x384,
            RkModelFiles.medball_960x288,
            RkModelFiles.volleyball_640x384,
            RkModelFiles.sar_board_640x384,
            RkModelFiles.eyepatch_128x128,
            RkModelFiles.hand_224x224,
            RkModelFiles.football_640x384,
            RkModelFiles.football_64x64,
            RkModelFiles.sar_blob,
            RkModelFiles.yolov8s_pose_384x640,
            RkModelFiles.yolov8s_pose_320x544,
            RkModelFiles.rope_224x224,
            RkModelFiles.basketball_640x384,
            RkModelFiles.pole_544x960,
            RkModelFiles.backhand_224x224,
        )
        return MyknnInfo(
            SystemInfo.platform,
            analyzerContext.activity.cacheDir.absolutePath,
            sFaceVer,
            myknnModels)
    }

    suspend fun fetchMyknnModels(jobId: Int): JobProgress {
        val myknnInfo = getMyknnInfo()
        val platform = myknnInfo.platform
        // On any other platform this returns a bare JobProgress without fetching anything or
        // sending progress.
        if (platform != "rk3588") {
            return JobProgress(jobId)
        }
        val models = myknnInfo.rknnModels
        // The total is the list size, 23 here, so progress counts up to 23.
        val jobCtx = JobContext(jobId, models.size)
        // Fetch all models in parallel, then wait for each in order
        coroutineScope {
            models.map { meta ->
                async {
                    fetchModel(meta, jobCtx)
                }
            }.map { it.await() }
        }

        return jobCtx.toJobProgress()
    }

    private suspend fun fetchModel(meta: RkModelMeta, jobCtx: JobContext) {
        withContext(analyzerContext.ioDispatcher) {
            try {
                FileCaches.fetch(meta.model, analyzerContext.activity)
            } catch (e: Throwable) {
                // Failures are counted but not rethrown, so one failed model does not cancel its
                // siblings in the coroutineScope.
                jobCtx.incFail()
            } finally {
                // This runs in finally so that success and failure both advance the processed
                // count and emit progress.
                jobCtx.incProc()
                analyzerContext.sendJobProgress(jobCtx.toJobProgress())
            }
        }
    }
}
