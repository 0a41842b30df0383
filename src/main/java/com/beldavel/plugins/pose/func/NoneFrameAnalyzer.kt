/*
 * A FrameAnalyzer that does no analysis: analyze only counts down the latch so that a waiting
 * caller is released, and close just logs the class name.
 */
package com.beldavel.plugins.pose.func

import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import java.util.concurrent.CountDownLatch

class NoneFrameAnalyzer : FrameAnalyzer {
    override fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger) {
        latch.countDown()
    }

    override fun close() {
        Log.i("FrameAnalyzer", "${javaClass.simpleName} closed")
    }
}
