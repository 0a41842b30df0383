/*
 * Analyzes frames with native models that are built lazily, once, on first use. load() is guarded
 * by a mutex and, only on an RK3588 board, creates a board detector, a pose model, a pool of hand
 * models, a SarFlow joining them and a blob recognizer. analyze() launches a coroutine per frame,
 * runs the flow on the default dispatcher and sends the boxes with their timing to the messenger.
 * setArea and the flow creation in load share the object monitor, so the flow gets the latest
 * area. close() marks the analyzer closed, releases every native object and clears loaded.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.mykcv.util.clamp
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.SarBlobInfo
import com.beldavel.libs.myknn.rknn.RkJniPool
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkSarBlobJni
import com.beldavel.libs.myknn.rknn.RkYOLOv5Jni
import com.beldavel.libs.myknn.rknn.RkYOLOv8PoseJni
import com.beldavel.libs.myknn.sar.SarBoxFlow
import com.beldavel.libs.myknn.sar.SarBoxResult
import com.beldavel.libs.myknn.sar.SarFlow
import com.beldavel.libs.myknn.sar.SarImgPathProvider
import com.beldavel.libs.myknn.sar.SarMapping
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.ErrorCode
import com.beldavel.plugins.pose.MykException
import com.beldavel.plugins.pose.model.SarArea
import com.beldavel.plugins.pose.model.SarEvent
import com.beldavel.plugins.pose.utils.CacheFiles
import com.beldavel.plugins.pose.utils.SystemInfo

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SarFrameAnalyzer(val analyzerContext: AnalyzerContext) : FrameAnalyzer {

    /**
     * Makes concurrent first calls to load build the models only once; loaded is checked again
     * inside the lock.
     */
    private val loadMutex = Mutex()
    /**
     * Set only by close and never cleared; analyze and the detect methods return early once it is
     * set.
     */
    @Volatile private var closed = false
    /**
     * Becomes true even when the chip check fails or initialization throws, so a failed load is
     * not retried; only close resets it.
     */
    @Volatile private var loaded = false
    /**
     * These stay null off RK3588, or from the model that threw onward, and callers treat null as
     * "not available".
     */
    @Volatile private var mBoardJni: RkYOLOv5Jni? = null
    @Volatile private var mPoseJni: RkYOLOv8PoseJni? = null
    @Volatile private var mBlobJni: RkSarBlobJni? = null
    @Volatile private var mHandPool: RkJniPool<RkYOLOv5Jni>? = null
    @Volatile private var mFlow: SarFlow? = null
    /**
     * Last area accepted by setArea; load applies it when it builds the flow.
     */
    @Volatile private var mArea: SarArea? = null

    /**
     * The latch is counted down exactly once per call: directly when closed, otherwise in the
     * coroutine's finally. retain and release bracket the frame's use inside the coroutine.
     */
    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        if (closed) {
            latch.countDown()
            return
        }
        analyzerContext.launch {
            frame.retain()
            try {
                load()
                // Timing covers only process, not the model loading before it.
                val start = SystemClock.elapsedRealtime()
                val boxes = process(frame)
                val cost = SystemClock.elapsedRealtime() - start
                val event = SarEvent(boxes, frame.meta(), cost)
                messenger.sendSarEvent(event)
            } catch (e: Throwable) {
                // Errors are logged and swallowed, so no event is sent for that frame.
                Log.e("FrameAnalyzer", e.message, e)
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    private suspend fun load() {
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return@withLock
            // On other chips nothing is built, loaded still becomes true, and process returns an
            // empty list.
            if (SystemInfo.isRk3588()) {
                try {
                    val activity = analyzerContext.activity
                    val board = mBoardJni ?: RkModels.yolov5(activity, RkModelFiles.sar_board_640x384).also {
                        mBoardJni = it
                        Log.i("FrameAnalyzer", "RkSarBoardJni inited")
                    }
                    val pose = mPoseJni ?: RkModels.yolov8Pose(activity, RkModelFiles.yolov8s_pose_384x640).also {
                        mPoseJni = it
                        Log.i("FrameAnalyzer", "RkYOLOv8PoseJni inited")
                    }
                    // The pool is built from one hand model instance with a size argument of 5.
                    val handPool = mHandPool ?: RkJniPool(RkModels.yolov5(activity, RkModelFiles.hand_224x224), 5).also {
                        mHandPool = it
                        Log.i("FrameAnalyzer", "RkHandJni pool inited")
                    }
                    // Under setArea's lock, so an area set meanwhile is not lost to the new flow.
                    synchronized(this) {
                        if (mFlow == null) {
                            val sarFlow = SarFlow(activity, pose, handPool, board, sPathProvider)
                            initFlowBoxes(sarFlow, mArea)
                            mFlow = sarFlow
                        }
                    }
                    if (mBlobJni == null) {
                        mBlobJni = RkModels.sarBlob(activity)
                        Log.i("FrameAnalyzer", "RkSarBlobJni inited")
                    }
                } catch (e: Throwable) {
                    Log.e("FrameAnalyzer", "RkSarBoardJni init error: $e")
                    // Whichever model threw, the ones after it stay null.
                    analyzerContext.sendModelLoadError("坐位体前屈模型")
                }
            }
            loaded = true
        }
    }

    /**
     * Near-identical areas, as judged by isCloseTo, are ignored so the flow's boxes are not reset.
     * If the flow is not built yet, only the area is stored.
     */
    @Synchronized
    fun setArea(area: SarArea) {
        val oldArea = this.mArea
        if (oldArea != null && oldArea.isCloseTo(area)) {
            return
        }
        this.mArea = area
        mFlow?.let { initFlowBoxes(it, area) }
    }

    /**
     * With no flow, as off RK3588, this yields an empty list, so analyze still sends an event with
     * no boxes.
     */
    private suspend fun process(frame: CvFrame): List<SarBoxResult> {
        val flow = mFlow ?: return emptyList()
        return withContext(analyzerContext.defaultDispatcher) { flow.process(frame) }
    }

    /**
     * The handles are closed and cleared one by one, flow first, without taking loadMutex or the
     * monitor.
     */
    override fun close() {
        closed = true
        IOUtils.closeQuietly(mFlow)
        mFlow = null
        IOUtils.closeQuietly(mBoardJni)
        mBoardJni = null
        IOUtils.closeQuietly(mPoseJni)
        mPoseJni = null
        IOUtils.closeQuietly(mHandPool)
        mHandPool = null
        IOUtils.closeQuietly(mBlobJni)
        mBlobJni = null
        loaded = false
        Log.i("FrameAnalyzer", "${this::class.java.simpleName} closed")
    }

    /**
     * Returns an empty list when the frame is null, the analyzer is closed or the board model is
     * missing. Otherwise it runs the board detector on the whole RGB image on the IO dispatcher.
     */
    suspend fun doDetectSarBoards(frame: CvFrame?): List<Detection> {
        if (frame == null) return emptyList()
        if (closed) return emptyList()
        if (!loaded) load()
        val board = mBoardJni
        if (board == null) {
            Log.w("FrameAnalyzer", "mBoardJni not exist, please check dependencies first")
            return emptyList()
        }
        return withContext(analyzerContext.ioDispatcher) {
            board.forward(frame.rgb())
        }
    }

    /**
     * If the board model finds a board inside box, the crop is replaced by that detection widened
     * slightly. The blob result is in crop coordinates and is shifted by roi.left and roi.top back
     * into frame coordinates.
     */
    suspend fun doRecogSarBlob(frame: CvFrame, crop: Rect2d, box: Rect2d, path: String): SarBlobInfo? {
        if (closed) return null
        if (!loaded) load()
        val blob = mBlobJni ?: return null
        val board = mBoardJni
        return withContext(analyzerContext.ioDispatcher) {
            val rgb = frame.rgb()
            var roi: Rect2d = crop
            if (board != null) {
                val detections = board.forward(rgb)
                val nearestDet = detections
                    .filter { box.contains(it.box.center()) }
                    .takeIf { it.isNotEmpty() } // 过滤出中心在目标区域内的, 若有则取离 box.bc() 最近的一个, 否则使用原始 crop
                    ?.sortedBy { it.box.bc().distanceTo(box.bc()) }
                    ?.first()
                if (nearestDet != null) {
                    roi = extendSarBoard(nearestDet.box, rgb.w, rgb.h)
                    Log.d("Sar", "sar blob use board roi $roi instead of $crop")
                }
            }
            val roiRgb = MykCvJni.crop(rgb, roi)
            val result = roiRgb.use { img -> blob.forward(img, path) } // 使用 use {} 回收 crop 的图片
            result?.translate(roi.left, roi.top)
        }
    }

    /**
     * Loads first so the flow can exist; it throws SAR_003 when no flow could be built.
     */
    @Throws(MykException::class)
    suspend fun startSarBox(frame: CvFrame, bids: Set<Int>) {
        load()
        val flow = mFlow ?: throw MykException(ErrorCode.SAR_003)
        flow.start(frame, bids)
    }

    @Throws(MykException::class)
    fun stopSarBox(bids: Set<Int>) {
        val flow = mFlow ?: throw MykException(ErrorCode.SAR_003)
        flow.stop(bids)
    }

    companion object {

        /**
         * Builds "<pid>-<bid>-<type>.png" in a per-pid "sar" cache directory; a null context
         * throws at the !!.
         */
        val sPathProvider = SarImgPathProvider { context, pid, bid, type ->
            val outDir = CacheFiles.resolveSptDir(context!!, "sar", pid)
            "${outDir.absolutePath}/$pid-$bid-$type.png"
        }

        /**
         * A null area leaves the flow's boxes as they were. Each box keeps its bid and rect, and
         * gets a mapping only when it has an area.
         */
        fun initFlowBoxes(flow: SarFlow, area: SarArea?) {
            if (area == null) return
            flow.setBoxes(area.boxes.map { box ->
                SarBoxFlow(box.bid, box.rect).also {
                    box.area?.let { extra -> it.setMapping(SarMapping(extra)) }
                }
            })
        }

        /**
         * Widens the box by 6% each side horizontally and 5% vertically, clamped to the image,
         * then trims 1 from right or bottom when the integer part of the span is odd. Example:
         * left 100, right 210 gives 93.4 and 216.6, a span of 123.2; 123 is odd, so right becomes
         * 215.6.
         */
        private fun extendSarBoard(box: Rect2d, w: Int, h: Int): Rect2d {
            val left = (box.left - box.width * 0.06f).clamp(0f, w.toFloat())
            val top = (box.top - box.height * 0.05f).clamp(0f, h.toFloat())
            var right = (box.right + box.width * 0.06f).clamp(0f, w.toFloat())
            // 保持裁剪宽度为偶数
            right = if ((right - left).toInt() % 2 == 1) right - 1 else right
            var bottom = (box.bottom + box.height * 0.05f).clamp(0f, h.toFloat())
            // 保持裁剪高度为偶数
            bottom = if ((bottom - top).toInt() % 2 == 1) bottom - 1 else bottom
            return Rect2d(left, top, right, bottom)
        }

    }

}
