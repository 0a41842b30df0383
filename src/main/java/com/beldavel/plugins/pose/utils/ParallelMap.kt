/*
 * Suspending map helpers that run a transform per element concurrently and keep the results in
 * input order.
 */
package com.beldavel.plugins.pose.utils

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend inline fun<T, R> Iterable<T>.mapParallel(crossinline transform: suspend (T) -> R): List<R> = coroutineScope {
    // Every async starts before any await, so transforms overlap; one failure cancels the whole
    // scope.
    return@coroutineScope map {
        async { transform(it) }
    }.map { it.await() }
}

suspend inline fun<T, R> Iterable<T>.mapIndexedParallel(crossinline transform: suspend (Int, T) -> R): List<R> = coroutineScope {
    return@coroutineScope mapIndexed { index, item ->
        async { transform(index, item) }
    }.map { it.await() }
}
