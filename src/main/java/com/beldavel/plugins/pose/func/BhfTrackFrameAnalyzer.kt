/*
 * Runs body/head detection and face detection on camera frames through on-device models, passes
 * the detections to a tracker, and sends the tracked persons to the Dart side as events. analyze
 * launches one coroutine per frame. In it, detectFrame loads the models lazily under a mutex, runs
 * detection and counts down the caller's latch, so the caller is released before tracking starts.
 * The tracker update and conversion to person records then run on the default dispatcher. close
 * destroys both models, and its closed flag stops analyze and load from doing further work.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameMeta
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.myknn.model.Detection
import com.beldavel.libs.myknn.model.Face
import com.beldavel.libs.myknn.model.Faces
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkScrfdJni
import com.beldavel.libs.myknn.rknn.RkYOLOv8Jni
import com.beldavel.libs.myknn.tracker.bhf.BhfDetection
import com.beldavel.libs.myknn.tracker.bhf.BhfTrack
import com.beldavel.libs.myknn.tracker.bhf.BhfTracker
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.BhfTrackEvent
import com.beldavel.plugins.pose.model.BhfTrackPerson
import com.beldavel.plugins.pose.utils.SystemInfo

import java.util.concurrent.CountDownLatch

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BhfTrackFrameAnalyzer(val analyzerContext: AnalyzerContext) : FrameAnalyzer {
    private var mBhJni: RkYOLOv8Jni? = null
    private var mFaceJni: RkScrfdJni? = null

    /**
     * Set to true even when the platform check or a model load fails, so loading is tried only
     * once until close resets it.
     */
    @Volatile
    private var loaded = false

    /**
     * Set only by close; once true, analyze just releases the latch and load returns without
     * loading.
     */
    @Volatile
    private var closed = false
    private val loadMutex = Mutex()

    override fun onConfig(config: AnalyzerConfig) {
        super.onConfig(config)
    }

    private suspend fun load() {
        // Fast path without the lock; the same check is repeated under the lock so that concurrent
        // frames load at most once.
        if (loaded) {
            return
        }
        loadMutex.withLock {
            // A frame launched before close loads nothing after it.
            if (loaded || closed) {
                return
            }

            // On other platforms both models stay null, so every frame gets an empty detection
            // from doDetect.
            if (!SystemInfo.isRk3588()) {
                Log.w("FrameAnalyzer", "[BHF] System is not RK3588")
            } else {
                if (mBhJni == null) {
                    try {
                        mBhJni = RkModels.yolov8(analyzerContext.activity, RkModelFiles.bh_640x384)
                        Log.i("FrameAnalyzer", "RkYOLOv8Jni loaded")
                    } catch (e: Throwable) {
                        // A failed load leaves only this model null and reports the error; the
                        // face model below is still tried on its own.
                        mBhJni = null
                        Log.e("FrameAnalyzer", "RkYOLOv8Jni init error: $e")
                        analyzerContext.sendModelLoadError("人体人头检测模型")
                    }
                }
                if (mFaceJni == null) {
                    try {
                        mFaceJni = RkModels.scrfd(analyzerContext.activity, RkModelFiles.scrfd_640x384)
                        Log.i("FrameAnalyzer", "RkScrfdJni loaded")
                    } catch (e: Throwable) {
                        mFaceJni = null
                        Log.e("FrameAnalyzer", "RkScrfdJni init error: $e")
                        analyzerContext.sendModelLoadError("人脸检测模型")
                    }
                }
            }
            loaded = true
        }
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // The latch is still counted down so that a caller waiting on it is not left blocked after
        // close.
        if (closed) {
            latch.countDown()
            return
        }

        analyzerContext.launch {
            val t0 = SystemClock.elapsedRealtime()

            val det = detectFrame(frame, latch)

            // Covers loading and detection only; tracker time is not included.
            val latency = SystemClock.elapsedRealtime() - t0

            withContext(Dispatchers.Default) {
                try {
                    val tracks = mTracker.update(det)
                    val persons = toBhfTrackPersons(tracks, frame.meta())

                    val evt = BhfTrackEvent(persons, frame.meta(), latency)
                    messenger.sendBhfTrackEvent(evt)

                } catch (e: Throwable) {
                    Log.e("FrameAnalyzer", "update bhf tracker error: ${e.message}", e)
                }
            }
        }
    }

    private suspend fun detectFrame(frame: CvFrame, latch: CountDownLatch): BhfDetection {
        // Retained for the whole detection and released in finally; the latch is also counted down
        // there, so it is released even if load or detection throws.
        frame.retain()
        return try {
            load()
            doDetect(frame)
        } catch (e: Throwable) {
            Log.e("FrameAnalyzer", e.message, e)
            // An error yields an empty detection, so the tracker still gets an update for this
            // frame.
            emptyDetection(frame.meta())
        } finally {
            frame.release()
            latch.countDown()
        }
    }

    private suspend fun doDetect(frame: CvFrame): BhfDetection {
        // Without the body/head model the frame is empty; a null face model is passed on to
        // BhfDetection.detect as it is.
        val bhJni = mBhJni ?: return emptyDetection(frame.meta())
        val faceJni = mFaceJni
        return BhfDetection.detect(frame, bhJni, faceJni)
    }

    override fun close() {
        closed = true

        mBhJni?.destroy()
        mBhJni = null
        mFaceJni?.destroy()
        mFaceJni = null
        // Together with closed = true, this keeps load from running again.
        loaded = false

        Log.i("FrameAnalyzer", "${javaClass.simpleName} closed")
    }

    /**
     * A single tracker kept across all frames, holding track state between updates.
     */
    private var mTracker = BhfTracker()

    companion object {
        // Class id and label given to every face detection built by toFaceDetection.
        val sFaceCls = 2
        val sFaceLabel = "face"
        private fun emptyDetection(meta: CvFrameMeta) : BhfDetection {
            return BhfDetection(meta, emptyList(), emptyList(), emptyList())
        }

        private fun toFaceDetection(box: Rect2d, score: Float): Detection {
            return Detection(box, sFaceCls, score, sFaceLabel)
        }

        internal fun toBhfTrackPersons(
            tracks: List<BhfTrack>,
            meta: CvFrameMeta,
        ): List<BhfTrackPerson> {
            if (tracks.isEmpty()) {
                return emptyList()
            }

            // Maps each track index to its position in compactFaces; tracks [A with face, B
            // without, C with face] give {0→0, 2→1}.
            val faceIndexMap = mutableMapOf<Int, Int>()
            val compactFaces = mutableListOf<Face>()
            tracks.forEachIndexed { index, track ->
                val face = track.face
                if (face != null) {
                    faceIndexMap[index] = compactFaces.size
                    compactFaces.add(face)
                }
            }

            val faceCount = compactFaces.size
            val deviations = if (compactFaces.isNotEmpty()) {
                // The landmark count per face is taken from the first face and used for all of
                // them.
                val faces = Faces(faceCount, compactFaces.first().lmsPerFace, compactFaces)
                RkScrfdJni.faceAlignDeviations(faces)
            } else {
                null
            }

            return tracks.mapIndexed { index, track ->
                var age = track.body.age
                var since = track.body.since
                val head = track.head
                if (head != null) {
                    // Merges the head track into the body track by keeping the larger age and the
                    // earlier since.
                    age = max(age, head.age)
                    since = min(since, head.since)
                }

                val faceIndex = faceIndexMap[index]
                val face = if (faceIndex != null && faceIndex < faceCount) {
                    val box = compactFaces[faceIndex].box
                    // When deviations are missing or their count differs from faceCount, the
                    // deviation falls back to 1.0, which halves the score.
                    val deviation =
                        if (deviations != null && deviations.size == faceCount) deviations[faceIndex] else 1.0F
                    // Size-based confidence, reduced by the landmark alignment deviation
                    val score =
                        Detection.sigmoid((box.longSide - 60) / 12.0F) * (1.0F - 0.5F * deviation)
                    // For example, a longSide of 84 gives a sigmoid input of (84 - 60) / 12 = 2,
                    // and a deviation of 0.2 scales the result by 0.9.
                    toFaceDetection(box, score)
                } else {
                    null
                }

                // The frame size comes from the meta as floats; the body box is always present,
                // while the head box and face may be null.
                BhfTrackPerson(
                    track.tid,
                    track.ts, track.sts, age, since, meta.width.toFloat(), meta.height.toFloat(),
                    track.body.det.det, track.head?.det?.det, face
                )
            }
        }
    }
}
