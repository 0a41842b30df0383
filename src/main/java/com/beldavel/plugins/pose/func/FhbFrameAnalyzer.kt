/*
 * Detects people in camera frames with an RKNN YOLOv5 model and sends the results through the
 * messenger. The model is loaded lazily on the first frame. Each analyze call starts a coroutine
 * that keeps the frame alive, loads the model once under a mutex, and runs inference on the
 * default dispatcher. It then posts a BhPersonEvent with the elapsed milliseconds, releases the
 * frame and counts down the latch. After close, frames are ignored and the model is destroyed.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.myknn.model.BhPerson
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkYOLOv5Jni
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.BhPersonEvent
import com.beldavel.plugins.pose.utils.SystemInfo

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FhbFrameAnalyzer(val analyzerContext: AnalyzerContext): FrameAnalyzer {

    @Volatile
    private var mFhbJni: RkYOLOv5Jni? = null

    @Volatile
    private var loaded: Boolean = false

    @Volatile
    private var closed: Boolean = false

    override fun onConfig(config: AnalyzerConfig) {
        super.onConfig(config)
    }

    private val loadMutex = Mutex()

    private suspend fun load() {
        // Lock-free fast path; the volatile flag makes a finished load visible to frames on other
        // threads.
        if (loaded) return

        loadMutex.withLock {
            // Rechecked under the lock so that concurrent frames load the model only once. A frame
            // launched before close loads nothing after it.
            if (loaded || closed) return

            if (!SystemInfo.isRk3588()){
                Log.w(FrameAnalyzer.TAG, "[FHB] System is not RK3588")
            }
            else {
                if (mFhbJni == null) {
                    try {
                        mFhbJni = RkModels.yolov5(
                            analyzerContext.activity,
                            RkModelFiles.person_640x384
                        )
                        Log.i(FrameAnalyzer.TAG, "RkPersonJni loaded")
                    } catch (t: Throwable) {
                        mFhbJni = null
                        Log.e(FrameAnalyzer.TAG, "RkPersonJni init error: $t")
                        // Reports the load failure to the app side with a model label; frames
                        // continue with empty results.
                        analyzerContext.sendModelLoadError("人体检测模型")
                    }
                }
            }
            // Set even when the chip check or the load fails, so neither is retried and process
            // returns empty lists.
            loaded = true
        }
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // A closed analyzer still counts down, so a caller waiting on the latch does not block.
        if (closed) {
            latch.countDown()
            return
        }

        analyzerContext.launch {
            // Keeps the frame alive for the coroutine; balanced by the release in finally.
            frame.retain()
            try {
                load()

                val start = SystemClock.elapsedRealtime()
                val rstPerson = process(frame)
                val cost = SystemClock.elapsedRealtime() - start

                messenger.sendFhbPersonEvent(
                    BhPersonEvent(
                        rstPerson,
                        frame.meta(),
                        cost
                    ))
            }catch (t: Throwable) {
                Log.e(FrameAnalyzer.TAG, t.message, t)
            }finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    private suspend fun process(frame: CvFrame): List<BhPerson> {
        // With no model, the event is still sent, carrying an empty person list.
        val jni = mFhbJni ?: return emptyList()

        return withContext(analyzerContext.defaultDispatcher) {
            val img = frame.rgb()
            val out = jni.forward(img)
            BhPerson.assemble(out, img.h)
        }
    }

    override fun close() {
        closed = true

        mFhbJni?.destroy()
        mFhbJni = null

        // closed stays true, so clearing loaded does not let a later frame reload the model.
        loaded = false
        Log.i(FrameAnalyzer.TAG, "${javaClass.simpleName} closed")
    }
}
