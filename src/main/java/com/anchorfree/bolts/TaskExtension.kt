/*
 * Bridges a callback-based Task into a coroutine: await suspends, then resumes with the task's
 * result or throws its error. A task that is already complete resumes at once; otherwise a
 * callback registered through continueWith resumes the coroutine when the task finishes.
 */
package com.anchorfree.bolts

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends coroutine until [Task] returns result or throws error
 */
public suspend inline fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { continuation ->
        if (isCompleted) {
            if (isFaulted) {
                // A faulted task with no stored error still fails, with a generic exception.
                val e = error ?: Exception("Unknown Task error")
                continuation.resumeWithException(e)
            } else {
                // A null result makes await throw, so a null T is never returned.
                continuation.resume((result ?: throw Exception("Result is null")))
            }
        } else {
            continueWith(object : Continuation<T, Unit> {
                override fun then(task: Task<T>) {
                    if (task.isFaulted) {
                        val e = task.error ?: Exception("Unknown Task error")
                        continuation.resumeWithException(e)
                    } else {
                        val r = task.result
                        if (r == null) {
                            continuation.resumeWithException(Exception("Result is null"))
                        } else {
                            continuation.resume(r)
                        }
                    }
                }
            })
        }
    }
