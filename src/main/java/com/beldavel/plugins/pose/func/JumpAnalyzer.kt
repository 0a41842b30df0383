/*
 * Measures a jump from buffered camera frames. For each shoe box the caller supplies, it fetches
 * the frame from the hub and runs a shoe keypoint model borrowed from a lazily built pool. It
 * keeps only detections whose first heel lies inside the jump area, together with a crop of that
 * area. These detections, sorted by timestamp, pass through MeasureContext, which follows the
 * heel-distance trend to choose a landing frame; the smallest heel distance at or after landing is
 * returned along with an annotated crop image. measureJump suspends the hub for the whole run, and
 * MeasureContext.release() closes every crop created along the way.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.libs.myknn.jump.JumpMatInfo
import com.beldavel.libs.myknn.jump.JumpMatJni
import com.beldavel.libs.myknn.model.ShoeInfo
import com.beldavel.libs.myknn.rknn.RkJniPool
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkShoeJni
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.ErrorCode
import com.beldavel.plugins.pose.model.JumpMeasure
import com.beldavel.plugins.pose.model.JumpMeasureInput
import com.beldavel.plugins.pose.model.JumpMeasureOutput
import com.beldavel.plugins.pose.model.JumpShoe
import com.beldavel.plugins.pose.model.JumpTrend
import com.beldavel.plugins.pose.model.ShoeInput
import com.beldavel.plugins.pose.model.toJson
import com.beldavel.plugins.pose.utils.CacheFiles
import com.beldavel.plugins.pose.utils.SystemInfo
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Collections
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the shoe model pool and its load state; the other entry points crop the jump area, measure
 * a single shoe box, or recognize a jump mat.
 */
class JumpAnalyzer(val analyzerContext: AnalyzerContext, val mAnalyzerHub: FrameAnalyzerHub) : AutoCloseable  {
    companion object {
        const val TAG = "JumpAnalyzer"
    }
    /**
     * Double-checked loading: the volatile flag is the fast path, and the mutex stops two
     * coroutines from each building a pool.
     */
    private val loadMutex = Mutex()

    @Volatile
    private var mShoeJniPool: RkJniPool<RkShoeJni>? = null

    @Volatile
    private var closed = false
    @Volatile
    private var loaded = false

    private var mLastToeJs = 0L

    suspend fun load() {
        if(loaded) return
        loadMutex.withLock {
            if (loaded){
                return
            }
            // The pool is built only on RK3588 hardware; elsewhere it stays null and every
            // measurement returns null.
            if (SystemInfo.isRk3588() && mShoeJniPool == null){
                try {
                    val shoeModel = RkModels.shoe(analyzerContext.activity)
                    val pool = RkJniPool(shoeModel)
                    mShoeJniPool = pool
                    Log.i(TAG, "RkShoeJni pool inited")
                }catch (t: Throwable){
                    mShoeJniPool = null
                    Log.e(TAG, "RkShoeJni pool init error: $t")
                    analyzerContext.sendModelLoadError("\u978b\u5b50\u68c0\u6d4b\u6a21\u578b")
                }
            }
            // Set even when pool creation failed, so a failed load is not retried until close()
            // resets the flag.
            loaded = true
        }
    }

    private fun resolveDir(ts: Long): File {
        return CacheFiles.resolveSptDir(analyzerContext.activity, "jump", ts)
    }

    suspend fun cropJumpArea(result: MethodChannel.Result, frame: CvFrame, area: JumpArea, file: File, messenger: DartMessenger) = withContext(analyzerContext.ioDispatcher) {
        // The frame is retained for the whole transform and released in finally, so it cannot be
        // freed while its BGR image is in use.
        frame.retain()
        try {
            MykCvJni.perspectiveTransform(frame.bgr(), area.quad).use { img ->
                val path = file.absolutePath
                MykCvJni.imwrite(img, path)
                messenger.finish(result, path)
            }
        }catch (t: Throwable){
            Log.e(TAG, t.message, t)
            messenger.error(result, "cropJumpAreaFailed", t.message, null)
        }finally {
            frame.release()
        }
    }

    suspend fun measureJump(result: MethodChannel.Result, input: JumpMeasureInput, hub: FrameAnalyzerHub, messenger: DartMessenger) = withContext(analyzerContext.defaultDispatcher) {
        // Paired with doResume() in finally, so the hub resumes on every exit, including the empty
        // result and errors.
        mAnalyzerHub.doSuspend()
        val mc = MeasureContext()
        try {
            Log.i(TAG, "[jump] measure INPUT: ${JSON.stringify(input)}")
            val t = SystemClock.elapsedRealtime()
            val measure = doMeasureJump(input, hub, mc)
            Log.i(TAG, "[jump] measure context: ${mc.measures.joinToString { it.str() }}")
            Log.i(TAG, "[jump] measure picked: ${measure?.ts}, useTs: ${SystemClock.elapsedRealtime() - t}")
            if (measure == null){
                // No usable measurement is reported as an empty string, not as an error.
                messenger.finish(result, "")
                return@withContext
            }
            val area = input.area
            val cropImgPath = saveCropImage(measure, area)
            val output = JumpMeasureOutput(measure.shoe.heelDist, measure.shoe.toeDist, measure.ts, measure.landTs, cropImgPath)
            val r = JSON.stringify(output)
            Log.i(TAG, "[jump] measure OUTPUT: ${JSON.stringify(r)}")
            messenger.finish(result, r)
        }catch (t: Throwable){
            Log.e(TAG, t.message, t)
            messenger.error(result, "measureJumpFailed", t.message, null)
        }finally {
            mc.release()
            mAnalyzerHub.doResume()
        }
    }

    private suspend fun doMeasureJump(input: JumpMeasureInput, hub: FrameAnalyzerHub, mc: MeasureContext): JumpMeasure? {
        // After close() the measure paths return null instead of touching a released pool.
        if (closed) return null
        if (!loaded) {
            load()
        }
        val shoeJniPool = mShoeJniPool
        if (shoeJniPool == null){
            Log.w(TAG, "mShoeJniPool not exist, please check dependencies first")
            return null
        }
        val area = input.area
        // Each measure joins mc as it is made, so mc.release() closes its crop even if another box
        // throws.
        val done = Collections.synchronizedList(ArrayList<JumpMeasure>())
        mc.all = done
        // Boxes are detected concurrently, each borrowing its own model instance from the pool;
        // sorting by timestamp gives the trend analysis time order.
        val all: List<JumpMeasure> = coroutineScope {
            // 并发检测所有边界框
            input.boxes.map { async { doDetectShoeBox(it, shoeJniPool, hub, area)?.also { m -> done.add(m) } } }
                .map { it.await() }
        }.filterNotNull().sortedBy { it.ts }
        // Same objects as the shared list minus nulls, so release() still closes each crop exactly
        // once.
        mc.all = all

        val picked: JumpMeasure? = pickLand(all, mc)

        // Fallback landing time when no landing frame is picked: the later of the ankle and hip
        // end timestamps.
        val landTs = maxOf(input.ankleEndTs, input.hipEndTs)
        val land = picked?.ts ?: landTs
        val measures = all.filter { it.ts >= land }
        // Among frames at or after landing, the smallest heel distance wins; e.g. landing at ts
        // 100 with distances 2.10 at ts 100 and 2.05 at ts 133 returns the ts 133 measure.
        val result = measures.minByOrNull { it.shoe.heelDist }
        result?.landTs = land
        return result
    }

    private fun pickLand(all: List<JumpMeasure>, mc: MeasureContext): JumpMeasure? {
        if (all.isEmpty()) {
            return null
        }
        for (item in all) {
            // Written as a negated <= so that a NaN blur is also skipped, not only blur above 0.5.
            if (!(item.shoe.info.blur <= 0.5)) {
                continue
            }
            val land = mc.check(item)
            if (land != null) {
                return land
            }
        }
        // Reached when no frame produced a landing; end() resolves any open plateau or falls back
        // further.
        return mc.end()
    }

    /**
     * Tracks the frame-to-frame trend of heel distance: measures holds every checked frame, and
     * stay holds the current run of STAY frames, including the frame just before the run.
     */
    class MeasureContext{
        var all: List<JumpMeasure> = ArrayList()
        val measures: MutableList<JumpMeasure> = ArrayList()
        val stay: MutableList<JumpMeasure> = ArrayList()

        /**
         * Returns a landing frame once one is decided, else null. Example: trends STAY, STAY, UP
         * give stay [m0,m1,m2], and UP at m3 returns pick(stay); a plain UP with no plateau
         * returns the previous frame.
         */
        fun check(cur: JumpMeasure): JumpMeasure? {
            val prev = measures.lastOrNull()
            measures.add(cur)
            if (prev == null){
                return null
            }
            val trend = cur.trend(prev)
            var result: JumpMeasure? = null
            when(trend){
                JumpTrend.UP -> {
                    // stay is either empty or has at least two entries, because the first STAY
                    // adds prev and cur together, so this test means a plateau is open.
                    if (stay.size > 1){
                        result = pick(stay)
                    }else{
                        stay.clear()
                        result = prev
                    }
                }
                JumpTrend.DOWN -> {
                    stay.clear()
                }
                JumpTrend.STAY -> {
                    if (stay.isEmpty()){
                        stay.add(prev)
                    }
                    stay.add(cur)
                    // A plateau of seven frames is treated as settled and resolved without waiting
                    // for an UP.
                    if (stay.size >= 7){
                        result = pick(stay)
                    }
                }
            }
            return result
        }
        /**
         * Keeps the one-heel frame with the largest heel1 y, and for two-heel frames, separately,
         * the largest heel1 y and the largest heel2 y. Frames with other heel counts are ignored.
         * Among the candidates, the smallest heelDist wins; ties keep the earlier choice because
         * of strict comparisons.
         */
        private fun pick(stay: List<JumpMeasure>): JumpMeasure? {
            if (stay.isEmpty()){
                return null
            }
            var one: JumpMeasure? = null
            var two1: JumpMeasure? = null
            var two2: JumpMeasure? = null
            for (item in stay) {
                val info = item.shoe.info
                val heelNum = info.heelNum
                val heel1 = info.heel1
                val heel2 = info.heel2
                when(heelNum){
                    1 -> {
                        if (heel1 == null){
                            continue
                        }
                        // Strict < keeps the first of several frames with equal y.
                        if (one == null || one.shoe.info.heel1!!.y < heel1.y){
                            one = item
                        }
                    }
                    2 -> {
                        if (heel1 != null){
                            if (two1 == null || two1.shoe.info.heel1!!.y < heel1.y){
                                two1 = item
                            }
                        }
                        if (heel2 != null){
                            if (two2 == null || two2.shoe.info.heel2!!.y < heel2.y){
                                two2 = item
                            }
                        }
                    }
                }
            }
            var result: JumpMeasure? = one
            if (two1 != null){
                if (result == null || result.shoe.heelDist > two1.shoe.heelDist){
                    result = two1
                }
            }
            if (two2 != null){
                if (result == null || result.shoe.heelDist > two2.shoe.heelDist){
                    result = two2
                }
            }
            return result
        }

        /**
         * Order of fallbacks: an open plateau, then the last non-blurred frame, then a full replay
         * of check() over all frames regardless of blur.
         */
        fun end(): JumpMeasure? {
            if (stay.size > 1){
                return pick(stay)
            }
            stay.clear()
            if (measures.isNotEmpty()){
                return measures.lastOrNull()
            }
            measures.clear()
            Log.i(TAG, "no measure found for none blur frames, try from all frames")
            if (all.isEmpty()) {
                return null
            }
            // measures and stay are empty here, so the replay starts fresh with blurred frames
            // included.
            for (item in all) {
                val r = check(item)
                if (r != null) {
                    return r
                }
            }
            if (stay.size > 1){
                return pick(stay)
            }
            stay.clear()
            return measures.lastOrNull()
        }

        /**
         * Closes the crop of every measure in all; because all is set before detection starts,
         * crops made before a failure are closed too.
         */
        fun release() {
            all.forEach { it.release() }
        }
    }

    /**
     * Returns null when the hub lacks the frame, no shoe is found, heel1 is absent or outside the
     * area quad, or heelDist is not positive. The returned measure owns its crop, which is
     * released through MeasureContext.
     */
    private suspend fun doDetectShoeBox(shoeBox: ShoeInput, shoeJniPool: RkJniPool<RkShoeJni>, hub: FrameAnalyzerHub, area: JumpArea): JumpMeasure? {
        val ts: Long = shoeBox.ts
        val frame = hub.getFrame(ts)?:return null
        frame.retain()
        try {
            val t = System.currentTimeMillis()
            val img = frame.rgb()
            val box = shoeBox.toRect2d()
            val info = doDetectShoe(shoeJniPool, img, box, area, ts)
            if (info == null || info.isEmpty()) {
                Log.i(TAG, "[jump] measure [$ts] no shoe detected")
                return null
            }
            val heel1 = info.heel1
            if (heel1 == null || !area.quad.contains(heel1)){
                Log.i(TAG, "[jump] measure [$ts] out of area")
                return null
            }
            val shoe = JumpShoe(ts, info, area)
            if (shoe.heelDist <= 0){
                Log.i(TAG, "[jump] measure [$ts] heelDist is ${shoe.heelDist}")
                return null
            }
            val quad = area.quad
            // The crop covers the whole jump area, not the shoe box, so saved images always show
            // the full mat region.
            val cropRect = calcCropBox(quad, img.w, img.h)
            val fgCrop = MykCvJni.crop(img, cropRect)
            val measure = JumpMeasure(ts, shoe, fgCrop, cropRect)
            Log.i(TAG, "[jump] measure [$ts]: dist ${measure.shoe.heelDist} , useTs ${System.currentTimeMillis() - t}ms")
            return measure
        }finally {
            frame.release()
        }
    }

    /**
     * Bounding box of the quad padded by 10 px, clamped to the image, and adjusted so that
     * right-left and bottom-top are even. Example: x from 105.7 to 300.2 in a 640-wide image gives
     * left 95, right 310; the difference of 215 is odd and left is not 0, so left becomes 94.
     */
    private fun calcCropBox(quad: Quad2d, w: Int, h: Int): Rect2d {
        // toInt() truncates, so fractional quad corners move left/up by under a pixel before
        // padding.
        var left = min(quad.tl.x, quad.bl.x).toInt()
        var right = max(quad.tr.x, quad.br.x).toInt()
        val padding = 10
        left -= padding
        right += padding
        if (left < 0) left = 0
        if (right >= w) right = w - 1
        if ((right - left) % 2 == 1){
            if (left == 0) {
                right++
            }else{
                left--
            }
        }
        var top = min(quad.tl.y, quad.tr.y).toInt()
        var bottom = max(quad.bl.y, quad.br.y).toInt()
        top -= padding
        bottom += padding
        if (top < 0) top = 0
        if (bottom >= h) bottom = h - 1
        if ((bottom - top) % 2 == 1){
            if (top == 0) {
                bottom++
            }else{
                top--
            }
        }
        return Rect2d(left, top, right, bottom)
    }

    /**
     * Converts the crop to BGR, shifts the shoe keypoints from frame to crop coordinates by
     * subtracting the crop's left and top, draws them, and writes a PNG into the per-timestamp
     * directory; any exception yields a null path.
     */
    private suspend fun saveCropImage(measure: JumpMeasure, area: JumpArea, prefix: String = "jump"): String? = withContext(Dispatchers.IO) {
        val crop = measure.crop
        val img = crop.toBGR()
        try {
            val dir = resolveDir(measure.ts)
            val box = measure.cropRect
            val info = measure.shoe.info.translate(-box.left, -box.top)
            val file = File(dir, "${prefix}-${measure.ts}.png").absolutePath
            RkShoeJni.draw(img, info)
            MykCvJni.imwrite(img, file)
            file
        }catch (_: Exception){
            null
        }finally {
            // Only an image newly created by toBGR() is closed here; the crop itself stays owned
            // by the measure.
            if (img != null && img != crop) {
                img.close()
            }
        }
    }

    /**
     * Writes the raw shoe ROI; it is called only when doDetectShoe gets a non-empty prefix.
     */
    private suspend fun saveCropImg(fgCrop: CvImg, ts: Long, prefix: String = "crop"): String? = withContext(Dispatchers.IO) {
        try {
            val dir = resolveDir(ts)
            val file = File(dir, "${prefix}-${ts}.png").absolutePath
            MykCvJni.imwrite(fgCrop, file)
            return@withContext file
        }catch (_: Exception){
            return@withContext null
        }
    }

    override fun close() {
        // Later measure calls see closed and return null; resetting loaded would let load()
        // rebuild, but those calls return before reaching it.
        closed = true
        IOUtils.closeQuietly(mShoeJniPool)
        mShoeJniPool = null
        loaded  = false
    }

    /**
     * Crops the shoe box from the frame and borrows a model instance, returning null when the pool
     * has none. The result is shifted back to frame coordinates by adding the ROI offset. With an
     * empty prefix, no debug crop or mask file is written.
     */
    private suspend fun doDetectShoe(shoeJniPool: RkJniPool<RkShoeJni>, rgb: CvImg, roi: Rect2d, area: JumpArea, ts: Long, prefix: String = ""): ShoeInfo? {
        rgb.crop(roi).use { img ->
            if (prefix.isNotEmpty()) saveCropImg(img, ts, prefix)
            val shoeJni = shoeJniPool.acquire()?:return null
            try {
                val maskPath = if (prefix.isEmpty()) "" else {
                    val maskDir = File(resolveDir(ts), "mask")
                    File(maskDir, "$prefix-${ts}-mask.jpg").absolutePath
                }
                // The area's top edge in ROI coordinates; e.g. area top 400 and ROI top 350 give
                // 50, and it becomes negative when the area starts above the box.
                val rBottom = area.quad.bound().top - roi.top
                val r = shoeJni.forward(img, area.rtl, rBottom.toInt(), maskPath)
                return r?.translate(roi.left, roi.top)
            }finally {
                // Returned in finally so a throwing forward() does not drain the pool.
                shoeJniPool.release(shoeJni)
            }
        }
    }

    /**
     * Measures one shoe box on one frame and answers with the JumpShoe output as JSON, or an empty
     * string when nothing is detected.
     */
    suspend fun onMeasureShoe(
        result: MethodChannel.Result,
        input: ShoeInput,
        area: JumpArea,
        messenger: DartMessenger
    ) = withContext(analyzerContext.defaultDispatcher) {
        try {
            val info = doMeasureShoe(input, area)
            if (info == null || info.isEmpty()) {
                Log.i(TAG, "shoe OUTPUT: empty")
                messenger.finish(result, "")
                return@withContext
            }
            Log.i(TAG, "shoe OUTPUT: ${JSON.stringify(info)}")
            val r = JumpShoe(input.ts, info, area).toOutput()
            val o = JSON.stringify(r)
            Log.i(TAG, "measure shoe: $o")
            messenger.finish(result, o)
        } catch (t: Throwable) {
            Log.e(TAG, t.message, t)
            messenger.error(result, "measureShoeFailed", t.message, null)
        }
    }

    private suspend fun doMeasureShoe(input: ShoeInput, area: JumpArea): ShoeInfo? {
        if (closed) return null
        if (!loaded) {
            load()
        }
        val shoeJniPool = mShoeJniPool
        if (shoeJniPool == null){
            Log.w(TAG, "mShoeJniPool not exist, please check dependencies first")
            return null
        }
        val ts = input.ts
        val frame = mAnalyzerHub.getFrame(ts)?:return null
        frame.retain()
        try {
            val img = frame.rgb()
            val box = input.toRect2d()
            val name = ""
            // With an empty name, frame.ts() only reaches the file-naming paths, which are then
            // skipped.
            return doDetectShoe(shoeJniPool, img, box, area, frame.ts(), name)
        }finally {
            frame.release()
        }
    }

    /**
     * Runs on the calling thread without switching dispatchers; a null result from the mat model
     * is reported as JumpMatInfo(-1, null).
     */
    fun recogJumpMat(result: MethodChannel.Result, frame: CvFrame, path: String?, messenger: DartMessenger) {
        try {
            val info = JumpMatJni.forward(frame.rgb(), path)
            messenger.finish(result, (info?: JumpMatInfo(-1, null)).toJson())
        }catch (t: Throwable){
            Log.e(TAG, t.message, t)
            messenger.error(result, ErrorCode.JUMP_001)
        }

    }
}
