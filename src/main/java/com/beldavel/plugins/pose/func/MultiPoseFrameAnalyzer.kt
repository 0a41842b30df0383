/*
 * Runs multi-person pose detection on each frame for the configured boxes and sends the result to
 * Dart through the messenger. analyze either counts the latch down at once, when closed or when
 * there are no boxes, or launches work on the detector's context that counts it down in finally.
 * The last event is kept, and when it is recent enough its keypoints narrow each box's crop for
 * the next frame. close only sets a flag that analyze and process check.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.myknn.model.KeyPoints
import com.beldavel.libs.myknn.util.Pose17Crops
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.MultiPoseEvent
import com.beldavel.plugins.pose.model.PoseBoxOutput
import java.util.concurrent.CountDownLatch

class MultiPoseFrameAnalyzer(
    private val mDetector: MultiPoseDetector
) : FrameAnalyzer {
    @Volatile
    private var mLastEvent: MultiPoseEvent? = null

    @Volatile
    private var mBoxes: List<DetBoxInput>? = null

    fun setBoxes(boxes: List<DetBoxInput>?) {
        mBoxes = boxes
    }

    override fun onConfig(cfg: AnalyzerConfig) {
        setBoxes(cfg.boxes)
    }

    @Volatile
    private var closed = false

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        if (closed) {
            latch.countDown()
            return
        }

        // The volatile field is read once, so a concurrent setBoxes cannot change the list while
        // this frame is processed.
        val boxes = mBoxes
        if (boxes.isNullOrEmpty()) {
            latch.countDown()
            return
        }

        mDetector.analyzerContext.launch {
            frame.retain()
            try {
                try {
                    val start = SystemClock.elapsedRealtime()
                    val inputs = refineInputs(boxes, mLastEvent, frame.meta())
                    val retval = process(frame, inputs)
                    val latency = SystemClock.elapsedRealtime() - start

                    val event = MultiPoseEvent(
                        retval,
                        frame.meta(),
                        latency
                    )

                    // The event is stored before it is sent, so the next frame can refine its
                    // inputs from it even if sending throws.
                    mLastEvent = event

                    messenger.sendMultiPoseEvent(event)
                } catch (t: Throwable) {
                    Log.e("FrameAnalyzer", t.message, t)
                }
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    private suspend fun process(
        frame: CvFrame,
        boxes: List<DetBoxInput>
    ): List<PoseBoxOutput> {
        // If close happens while the work waits to run, an empty list is returned and is still
        // sent as an event.
        if (closed) return listOf()

        return mDetector.doDetectPoses(
            frame,
            boxes
        )
    }

    override fun close() {
        closed = true
        Log.i("FrameAnalyzer", "${this::class.java.simpleName} closed")
    }

    companion object {
        internal fun refineInputs(
            orig: List<DetBoxInput>,
            lastEvent: MultiPoseEvent?,
            meta: CvFrameMeta
        ): List<DetBoxInput> {
            // Refinement applies only when the previous event exists and its ts is at most 100
            // units older; for example, 1000 after 950 refines, but 1200 after 950 uses the
            // original boxes.
            if (lastEvent == null) return orig
            val deltaUs = meta.ts - lastEvent.meta.ts
            if (deltaUs > 100) return orig

            // Keypoints are keyed by tid, so a box whose tid has no non-empty pose in the last
            // event keeps its original crop; with duplicate tids the later box wins.
            val poseMap = mutableMapOf<Any?, KeyPoints>()
            lastEvent.boxes.forEach {
                if (it.pose.isNotEmpty()) {
                    poseMap[it.tid] = KeyPoints.parseFloats(it.pose.toFloatArray())
                }
            }

            val result = mutableListOf<DetBoxInput>()

            orig.forEach {
                var crop = it.crop
                val kpt = poseMap[it.tid]
                if (kpt != null && !kpt.isEmpty()) {
                    crop = Pose17Crops.crop(kpt, crop)
                }

                result.add(DetBoxInput(it.tid, crop))
            }

            return result
        }

    }
}
