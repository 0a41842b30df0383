/*
 * Runs medicine-ball detection and person detection on each camera frame and sends the combined
 * result to Dart as one event. analyze accepts a frame only while the analyzer is open and exactly
 * two boxes are configured. It then launches a coroutine that keeps the frame alive and loads the
 * three native models once under a mutex. Ball and person processing then run concurrently on the
 * default dispatcher, each on a crop of the frame, with results shifted back into frame
 * coordinates. close flags the analyzer and destroys the models, so later frames and loads do
 * nothing.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.libs.myknn.pipe.BhsPipeline
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkShoeJni
import com.beldavel.libs.myknn.rknn.RkYOLOv5Jni
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.BhsBoxOutput
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.DetBoxOutput
import com.beldavel.plugins.pose.model.MedballEvent
import com.beldavel.plugins.pose.utils.SystemInfo

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MedballFrameAnalyzer(val analyzerContext: AnalyzerContext) : FrameAnalyzer {

    @Volatile
    private var mShoeJni: RkShoeJni? = null

    @Volatile
    private var mMedballJni: RkYOLOv5Jni? = null

    @Volatile
    private var mFhbJni: RkYOLOv5Jni? = null

    /**
     * Written from config on one thread and read by analyze on another. Index 0 is the ball box
     * and index 1 is the person box.
     */
    @Volatile
    private var mBoxes: List<DetBoxInput>? = null

    private val loadMutex = Mutex()

    @Volatile
    private var loaded = false

    @Volatile
    private var closed: Boolean = false

    fun setBoxes(boxes: List<DetBoxInput>?) {
        this.mBoxes = boxes
    }

    override fun onConfig(cfg: AnalyzerConfig) {
        setBoxes(cfg.boxes)
    }

    suspend fun load() {
        // Fast path that skips the mutex once loading has finished. The check is repeated inside
        // the lock because another frame may have finished loading while this one waited.
        if (loaded) {
            return
        }
        loadMutex.withLock {
            // A frame launched before close loads nothing after it.
            if (loaded || closed) {
                return
            }
            // Models are only available on RK3588 devices
            if (SystemInfo.isRk3588()) {
                if (mMedballJni == null) {
                    try {
                        mMedballJni =
                            RkModels.yolov5(
                                analyzerContext.activity,
                                RkModelFiles.medball_960x288
                            )
                        Log.i("FrameAnalyzer", "RkMedBallJni loaded")
                    } catch (tr: Throwable) {
                        mMedballJni = null
                        Log.e("FrameAnalyzer", "RkMedBallJni init error: $tr")
                        // Loading continues with the remaining models. The matching process method
                        // later returns an empty output instead of failing.
                        analyzerContext.sendModelLoadError("实心球检测模型")
                    }
                }
                if (mFhbJni == null) {
                    try {
                        mFhbJni =
                            RkModels.yolov5(
                                analyzerContext.activity,
                                RkModelFiles.person_256x256
                            )
                        Log.i("FrameAnalyzer", "RkPersonJni loaded")
                    } catch (tr: Throwable) {
                        mFhbJni = null
                        Log.e("FrameAnalyzer", "RkPersonJni init error: $tr")
                        analyzerContext.sendModelLoadError("人体检测模型")
                    }
                }
                if (mShoeJni == null) {
                    try {
                        mShoeJni =
                            RkModels.shoe(analyzerContext.activity, RkModelFiles.shoe_224x224_kknet)
                        Log.i("FrameAnalyzer", "RkShoeJni loaded")
                    } catch (tr: Throwable) {
                        mShoeJni = null
                        Log.e("FrameAnalyzer", "RkShoeJni init error: $tr")
                        analyzerContext.sendModelLoadError("鞋子分割模型")
                    }
                }
            }

            // Set even when a model failed or the device is not RK3588, so failed models are not
            // retried.
            loaded = true
        }
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // The latch is counted down on every path, including this early exit, so the caller
        // waiting on it is never left blocked.
        if (closed) {
            latch.countDown()
            return
        }

        // Read once into a local so that a concurrent setBoxes cannot change the list between the
        // size check and its use in the coroutine.
        val boxes = this.mBoxes
        if (boxes == null || boxes.size != 2) {
            Log.i("FrameAnalyzer", "medball config boxes size is not 2")
            latch.countDown()
            return
        }

        analyzerContext.launch {
            // Keeps the frame valid while the coroutine runs after analyze has returned. It is
            // paired with release in finally.
            frame.retain()
            try {
                load()
                val startTime = SystemClock.elapsedRealtime()
                val ballBox = boxes[0]
                val personBox = boxes[1]
                // True when the ball box centre lies left of the person box centre. For example,
                // ball cx 200 and person cx 600 give true. The value is passed to the person
                // pipeline.
                val rtl = ballBox.crop.cx() < personBox.crop.cx()
                // Both branches start before either is awaited, so they overlap. The total cost is
                // measured after load and excludes model loading.
                val ballDeferred = async { processBall(frame, ballBox) }
                val personDeferred = async { processPerson(frame, personBox, rtl) }
                val ballDetBoxOutput = ballDeferred.await()
                val personBoxOutput = personDeferred.await()
                val cost = SystemClock.elapsedRealtime() - startTime
                val evt = MedballEvent(ballDetBoxOutput, personBoxOutput, frame.meta(), cost)
                Log.i("FrameAnalyzer", "[do] SEND medball event: ${JSON.stringify(evt)}")
                messenger.sendMedballEvent(evt)
            } catch (tr: Throwable) {
                Log.e("FrameAnalyzer", tr.message, tr)
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    suspend fun processBall(frame: CvFrame, box: DetBoxInput): DetBoxOutput {
        // With no ball model the frame is not touched, and the output has an empty detection list
        // and cost 0.
        val jni = mMedballJni
            ?: return DetBoxOutput(box.tid, emptyList(), box.crop, 0)

        return withContext(analyzerContext.defaultDispatcher) {
            val startTime = SystemClock.elapsedRealtime()
            val crop = box.crop
            // use closes the cropped image once detection finishes. Detections come back in crop
            // coordinates and are shifted by the crop's left and top offsets to land in frame
            // coordinates.
            MykCvJni.crop(frame.rgb(), crop).use { inputImg ->
                val balls = jni.forward(inputImg)
                    .map { ball -> ball.translate(crop.left, crop.top) }
                    .toList()
                val cost = SystemClock.elapsedRealtime() - startTime
                DetBoxOutput(box.tid, balls, crop, cost)
            }
        }
    }

    suspend fun processPerson(
        frame: CvFrame,
        box: DetBoxInput,
        rtl: Boolean
    ): BhsBoxOutput {
        val fhbJni = mFhbJni
        val shoeJni = mShoeJni
        // Both the person model and the shoe model are required. If either is missing, the result
        // carries a null person and cost 0.
        if (fhbJni == null || shoeJni == null) {
            return BhsBoxOutput(box.tid, null, box.crop, 0)
        }

        return withContext(analyzerContext.defaultDispatcher) {
            val startTime = SystemClock.elapsedRealtime()
            val crop = box.crop
            // detectBhsPerson may return null, in which case no translation happens and a null
            // person is reported.
            MykCvJni.crop(frame.rgb(), crop).use { bhsInputImg ->
                val person = BhsPipeline.detectBhsPerson(
                    fhbJni,
                    shoeJni,
                    bhsInputImg,
                    rtl
                )?.translate(crop.left, crop.top)

                val cost = SystemClock.elapsedRealtime() - startTime
                BhsBoxOutput(box.tid, person, crop, cost)
            }
        }
    }

    override fun close() {
        // Set first, so analyze and load see the closed state before the models are destroyed.
        closed = true
        mMedballJni?.let {
            it.destroy()
            mMedballJni = null
        }
        mFhbJni?.let {
            it.destroy()
            mFhbJni = null
        }
        mShoeJni?.let {
            it.destroy()
            mShoeJni = null
        }
        // Reset together with the nulled models. Because closed stays true, load still returns
        // early and does not rebuild them.
        loaded = false
        Log.i("FrameAnalyzer", "${javaClass.simpleName} closed")
    }
}
