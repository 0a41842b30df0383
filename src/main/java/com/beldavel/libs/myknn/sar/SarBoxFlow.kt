/*
 * Tracks one box's finger motion across camera frames. measure turns a frame into a distance
 * reading, either from the frame's quads or from the fingertip found against a background frame.
 * process, which is synchronized, queues each frame and feeds its reading to prepare, which keeps
 * the last five readings to decide when a SarMotion starts or ends. getImages and the to*Img
 * helpers later write peak, source, background and difference images from queued frames, caching
 * each path by type and timestamp. start must set a background and the run flag before process
 * does anything, and close releases the queue, background and motion.
 */
package com.beldavel.libs.myknn.sar

import android.content.Context
import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SarBoxFlow(val bid: Int, val crop: Rect2d) : AutoCloseable {
    /**
     * Volatile because finish and active read it without the lock that close holds when it sets
     * it.
     */
    @Volatile
    private var closed: Boolean = false
    /**
     * Background frame used for fingertip detection; setBg releases the previous one, so this
     * field holds one reference of its own.
     */
    internal var mBg: SarFrame? = null
    var mMapping: SarMapping? = null

    fun setMapping(mapping: SarMapping) {
        mMapping = mapping
    }

    private fun setBg(bg: SarFrame) {
        mBg?.release()
        mBg = bg
    }

    /**
     * Returns the motion in progress, a just-started one, or a just-finished one; returns null
     * when no motion is active and none can start.
     */
    private fun prepare(dist: SarDistance, msgs: MutableList<String>): SarMotion? {
        // Keeps at most five readings, newest first: at size 5 the oldest is dropped before the
        // new one is added.
        if (mDists.size >= 5)
            mDists.removeLast()
        mDists.addFirst(dist)

        var mot = mMotion
        if (mot == null) {
            if (dist.off) return null
            // Needs indices 1 and 2 both on, so a motion starts only on the third on-reading in a
            // row.
            val preIdx = getPreIndex(false, mDists)
            if (preIdx < 2)
                return null
            var bg = mBg
            val mapping = mMapping ?: return null
            // The oldest kept reading predates the motion, so its frame is used as a fresh
            // background when the current one is missing or more than 5000 timestamp units older.
            val cur = mDists.last()
            val f = mQueue.resolve(cur.ts)
            if (f != null && f.refCnt() > 0) {
                if (bg == null || f.ts - bg.ts > 5000) {
                    // The queue still owns the frame, so an extra reference is taken before setBg
                    // stores it as the background.
                    f.retain()
                    setBg(f)
                    msgs.add("[$bid]更新背景帧(${f.ts})")
                    bg = f
                }
            }
            if (bg == null) return null
            // The motion's start time is the earliest reading in the current on-run, not the
            // reading that triggered it.
            val pre = mDists[preIdx]
            mot = SarMotion(bid, mapping, bg.ts, pre.ts)
            msgs.add("[$bid]开始运动(${mot.motTs}), bg:(${mot.bgTs})")
            mMotion = mot
        } else {
            // Mirrors the start rule: three off-readings in a row finish the motion.
            if (dist.off && getPreIndex(true, mDists) >= 2) {
                mot.finish()
                msgs.add("[$bid]结束运动(${mot.motTs})")
                mMotion = null
            }
        }
        return mot
    }

    // Last index of the run, after the newest entry, whose off state equals [off]; 0 if none.
    private fun getPreIndex(off: Boolean, dists: ArrayDeque<SarDistance>): Int {
        var rst = 0
        var it = 1
        while (it < dists.size) {
            val db = dists[it]
            if (db.off != off)
                break
            rst = it++
        }
        return rst
    }

    /**
     * Recent readings, newest at index 0, filled only by prepare.
     */
    private val mDists = ArrayDeque<SarDistance>(6)

    /**
     * Up to 50 recent frames. resolve may return a frame whose timestamp differs from the one
     * asked for, so callers compare ts when they need an exact match.
     */
    internal val mQueue = SarFrameQueue(50)
    private val mRun = AtomicBoolean(false)
    private var mMotion: SarMotion? = null

    /**
     * Image paths keyed by "type-ts"; an empty string records a failure so it is not retried.
     */
    private val mImages = mutableMapOf<String, String>()

    /**
     * Without a background, picks the quad whose mapped distance is largest, starting from an off
     * seed reading. With a background, maps the detected fingertip position instead.
     */
    suspend fun measure(frame: SarFrame): SarDistance {
        return withContext(Dispatchers.Default) {
            val bg = mBg
            val ts = frame.ts
            val mapping = frame.mapping
            if (bg == null) {
                frame.quads.fold(SarDistance(ts, -1, -20f, true)) { acc, quad ->
                    val s = if (mapping.rtl) quad.tl else quad.tr
                    val e = if (mapping.rtl) quad.bl else quad.br
                    val md = ((s + e) / 2).x.toInt()
                    val cur = mapping.measure(md, ts)
                    when (cur.dist > acc.dist) {
                        true -> cur
                        false -> acc
                    }
                }
            } else {
                val fid = when {
                    frame.quads.isEmpty() -> {
                        // When no quads are seen, a fingertip is trusted only to continue an
                        // on-reading. With last fingertip 300, a value of 330 is kept and 360
                        // becomes -1.
                        val last = mDists.firstOrNull()
                        if (last == null || last.off) {
                            -1
                        } else {
                            val cur = SarJni.findFingertip(frame, bg)
                            if (cur > 0 && abs(cur - last.fingertip) < 50)
                                cur
                            else
                                -1
                        }
                    }

                    else -> SarJni.findFingertip(frame, bg)
                }
                mapping.measure(fid, ts)
            }
        }
    }

    /**
     * Drops the frame when closed or not started; otherwise the frame is queued even if no motion
     * follows.
     */
    @Synchronized
    fun process(frame: SarFrame, distance: SarDistance, msgs: MutableList<String>): SarMotion? {
        if (closed || !mRun.get()) return null
        mQueue.add(frame)

        val ts = frame.ts
        val real = prepare(distance, msgs)
        // A motion finished by prepare is returned once so the caller can handle its end.
        if (real == null || real.finished) return real
        val mot = mMotion ?: return null

        mot.mCur = distance
        when {
            distance.off -> {
                val lastOn = mot.mLastOnTs
                // Ends early once a peak exists and the finger has been off for more than 200
                // units since the last on-reading.
                if (lastOn > 0 && ts - lastOn > 200 && mot.bestPeak != null) {
                    mot.finish()
                    msgs.add("[$bid]结束运动(${mot.motTs})")
                    mMotion = null
                }
            }

            else -> mot.update(distance)
        }
        return mot
    }

    /**
     * Forces the active motion to finish but leaves it in mMotion until start, stop or close
     * resets it.
     */
    fun finish(): SarMotion? {
        if (closed) return null
        val mot = mMotion ?: return null
        mot.finish()
        return mot
    }

    /**
     * The peak image is always produced; background, source and difference images are produced
     * only in debug mode, and source and difference need the exact frame for reach.ts.
     */
    suspend fun getImages(
        images: SarPeakImages,
        reach: SarDistance,
        motion: SarMotion,
        pathProvider: SarImgPathProvider,
        context: Context,
        debugImg: Boolean = false
    ) {
        withContext(Dispatchers.IO) {
            val reachImg = toPeakImg(reach, motion, pathProvider, context)
            images.peakImg = reachImg
            if (!debugImg) return@withContext
            val bg = mBg
            if (bg != null) {
                images.bgImg = toSrcImg("bg", bg, pathProvider, context)
            }

            val peakFrame = mQueue.resolve(reach.ts) ?: return@withContext
            if (peakFrame.ts != reach.ts) return@withContext
            images.srcImg = toSrcImg("src", peakFrame, pathProvider, context)
            if (bg == null) return@withContext
            images.diffImg = toDiffImg(peakFrame, bg, pathProvider, context)
        }
    }

    internal suspend fun toPeakImg(
        reach: SarDistance,
        mot: SarMotion,
        provider: SarImgPathProvider,
        ctx: Context
    ): String {
        val reachTs = reach.ts
        val key = "peak-$reachTs"
        var path = mImages[key]
        if (path != null)
            return path

        val frame = mQueue.resolve(reachTs)
        // Without the exact frame, the peak can't be drawn, so an empty path is cached.
        if (frame == null || frame.ts != reachTs) {
            mImages[key] = ""
            return ""
        }
        path = provider.accept(ctx, reachTs, bid, "peak")
        if (path.isNullOrEmpty()) {
            mImages[key] = ""
            return ""
        }
        mImages[key] = path

        val mp = mot.mapping
        // A failed write is cached as an empty path too, so no missing file is returned.
        if (!drawReachImg(path, reach, mp, frame)) {
            mImages[key] = ""
            return ""
        }

        return path
    }

    internal suspend fun toSrcImg(
        type: String,
        frame: SarFrame,
        provider: SarImgPathProvider,
        ctx: Context
    ): String {
        val ts = frame.ts
        val key = "$type-$ts"
        var path = mImages[key]
        if (path != null)
            return path

        path = provider.accept(ctx, ts, bid, type)
        if (path.isNullOrEmpty()) {
            mImages[key] = ""
            return ""
        }
        // The path is cached before drawing, so a later call returns it whatever drawSrcImg did.
        mImages[key] = path
        drawSrcImg(path, frame)

        return path
    }

    internal suspend fun toDiffImg(
        frame: SarFrame,
        bg: SarFrame,
        provider: SarImgPathProvider,
        ctx: Context
    ): String {
        val ts = frame.ts
        val key = "diff-$ts"
        var path = mImages[key]
        if (path != null)
            return path

        path = provider.accept(ctx, ts, bid, "diff")
        if (path.isNullOrEmpty()) {
            mImages[key] = ""
            return ""
        }
        mImages[key] = path
        drawDiffImg(path, frame, bg)

        return path
    }

    private suspend fun drawReachImg(path: String, reach: SarDistance, mp: SarMapping, frame: SarFrame): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val parent = File(path).parentFile
                if (parent != null && !parent.exists())
                    parent.mkdirs()
                // The BGR copy is closed by use after drawing and writing, even on failure.
                frame.rgb.toBGR().use {
                    SarJni.drawBoard(it, mp, reach.fingertip)
                    MykCvJni.imwrite(it, path)
                }
                true
            } catch (ex: Throwable) {
                // the caller drops the path
                false
            }
        }
    }

    private suspend fun drawSrcImg(path: String, frame: SarFrame) {
        withContext(Dispatchers.IO) {
            try {
                val parent = File(path).parentFile
                if (parent != null && !parent.exists())
                    parent.mkdirs()
                frame.rgb.toBGR().use {
                    MykCvJni.imwrite(it, path)
                }

            } catch (ex: Throwable) {
                // ignore
            }
        }
    }

    private suspend fun drawDiffImg(path: String, frame: SarFrame, bg: SarFrame) {
        withContext(Dispatchers.IO) {
            try {
                val parent = File(path).parentFile
                if (parent != null && !parent.exists())
                    parent.mkdirs()
                val diff = SarJni.difference(frame, bg)
                diff.use {
                    MykCvJni.imwrite(it, path)
                }

            } catch (ex: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Synchronized with process, so no frame is queued after the queue is disposed.
     */
    @Synchronized
    override fun close() {
        closed = true
        mQueue.dispose()
        mBg?.release()
        mBg = null
        resetMotion()
    }

    private fun resetMotion() {
        val mot = mMotion
        if (mot != null) {
            mot.close()
            mMotion = null
        }
    }

    /**
     * Replacing the background and clearing any motion before setting the run flag means process
     * starts fresh.
     */
    fun start(bg: SarFrame) {
        Log.i("SarFlow", "Sar box [$bid] start at bg [${bg.ts}]")
        setBg(bg)
        resetMotion()
        mRun.set(true)
    }

    fun stop() {
        mRun.set(false)
        resetMotion()
    }

    val active: Boolean
        get() {
            // Also needs a mapping, since prepare cannot start a motion without one.
            return !closed && mRun.get() && mMapping != null
        }

    companion object {
        /**
         * Warps the RGB image with the mapping, then derives gray from the warped image, so both
         * share the mapped geometry.
         */
        fun toSarFrame(frame: CvFrame, bid: Int, mapping: SarMapping, quads: List<Quad2d>): SarFrame {
            val warped = SarJni.transform(frame.rgb(), mapping)
            val gray = SarJni.toGray(warped)
            return SarFrame(bid, frame.meta().ts, warped, gray, mapping, quads)
        }
    }
}
