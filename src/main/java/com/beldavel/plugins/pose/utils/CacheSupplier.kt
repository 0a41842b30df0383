/*
 * Runs load once and returns its value from then on, using double-checked locking.
 */
package com.beldavel.plugins.pose.utils

abstract class CacheSupplier<T>{

    private var cache:T? = null

    @Volatile
    private var read = false

    abstract fun load():T

    fun get():T{
        if (read) return cache!!
        synchronized(this){
            if (read.not()){
                cache = load();
                // Set after cache, so the volatile flag publishes cache to readers taking the
                // unlocked path.
                read = true
            }
        }
        return cache!!
    }
}
