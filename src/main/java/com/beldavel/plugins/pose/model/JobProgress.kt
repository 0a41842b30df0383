/*
 * Snapshot of a job's fraction done, total, processed and failed counts.
 */
package com.beldavel.plugins.pose.model

class JobProgress(
    val jobId: Int,
    val progress: Double = 0.0,
    val total: Int = 0,
    val proc: Int = 0,
    val fail: Int = 0,
)
