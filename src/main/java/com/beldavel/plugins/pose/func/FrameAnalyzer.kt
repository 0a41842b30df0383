/*
 * Defines the contract for per-frame analyzers, which must count down the latch once each frame
 * finishes.
 */
package com.beldavel.plugins.pose.func

import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger

import java.util.concurrent.CountDownLatch

interface FrameAnalyzer: AutoCloseable {
    /**
     * 分析帧。
     * 处理完成后需调用 latch.countDown()。
     */
    fun analyze(frame: CvFrame, latch: CountDownLatch, messenger: DartMessenger)

    fun onConfig(cfg: AnalyzerConfig){}

    companion object {
        const val TAG = "FrameAnalyzer"
    }
}
