/*
 * Tracks processed and failed counts in atomic counters and snapshots them as a JobProgress.
 */
package com.beldavel.plugins.pose.model

import java.util.concurrent.atomic.AtomicInteger

class JobContext(val jobId: Int, val total: Int = 0) {
    val aproc = AtomicInteger(0)
    val afail = AtomicInteger(0)

    fun incFail() {
        afail.incrementAndGet()
    }

    fun incProc() {
        aproc.incrementAndGet()
    }

    fun toJobProgress(): JobProgress {
        val pr = aproc.get()
        val fail = afail.get()
        // Progress is processed over total as a double, e.g. 3 of 4 gives 0.75.
        return JobProgress(jobId, pr.toDouble() / total, total, pr, fail)
    }

}
