/*
 * Runs every command on one shared maximum-priority thread named camera_high_priority. Commands
 * therefore execute one at a time, in the order they were submitted.
 */
package com.beldavel.plugins.pose.executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

object HighPriorityExecutor : Executor {
    private val mHighPriorityService =
        Executors.newSingleThreadExecutor(object : ThreadFactory {
            private val THREAD_NAME = "camera_high_priority"
            override fun newThread(r: Runnable): Thread {
                val thread = Thread(r)
                thread.priority = Thread.MAX_PRIORITY
                thread.name = THREAD_NAME
                return thread
            }
        })

    override fun execute(command: Runnable) {
        mHighPriorityService.execute(command)
    }
}
