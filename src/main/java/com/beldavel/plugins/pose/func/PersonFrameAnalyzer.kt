/*
 * Runs person detection on each incoming frame in a coroutine and sends the timed result to Dart.
 * The latch is counted down on every path: when the analyzer is closed, after a successful send,
 * or after an error. This lets the thread waiting on the latch move on.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.model.PersonEvent

import java.util.concurrent.CountDownLatch

class PersonFrameAnalyzer(
    val analyzerContext: AnalyzerContext
) : FrameAnalyzer {

    @Volatile
    private var closed: Boolean = false

    private var mDetector: PersonDetector = PersonDetector(analyzerContext)

    suspend fun doDetect(frame: CvFrame): PersonEvent {
        val start = SystemClock.elapsedRealtime()
        val result = mDetector.doDetect(frame)
        // Elapsed milliseconds. The figure includes the dispatcher switch and, on the first call,
        // the model load.
        val time = SystemClock.elapsedRealtime() - start
        return PersonEvent(
            result,
            frame.meta(),
            time
        )
    }

    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        if (closed) {
            // A closed analyzer skips detection but still releases the caller waiting on the
            // latch.
            return latch.countDown()
        }
        analyzerContext.launch {
            // Keeps the frame alive during the asynchronous detection. It is released in finally
            // once the event has been sent or the error logged.
            frame.retain()
            try {
                val event =
                    doDetect(frame)
                messenger.sendPersonEvent(event)
            } catch (t: Throwable) {
                Log.e("FrameAnalyzer", t.message, t)
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    override fun close() {
        closed = true
        mDetector.close()
        Log.i("FrameAnalyzer", "${this::class.java.simpleName} closed")
    }
}
