/*
 * Gives access to the shared direct and high-priority executor singletons through the plain
 * Executor type.
 */
package com.beldavel.plugins.pose.executor

import java.util.concurrent.Executor

object CameraExecutors {
    fun directExecutor(): Executor {
        return DirectExecutor
    }

    fun highPriorityExecutor(): Executor {
        return HighPriorityExecutor
    }
}
