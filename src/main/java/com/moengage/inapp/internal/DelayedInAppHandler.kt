/*
 * Runs each runnable after a delay on one shared background thread, so scheduled tasks never run
 * at the same time.
 */
package com.moengage.inapp.internal

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal object DelayedInAppHandler {

    private val scheduledExecutorService: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    fun schedule(delay: Long, runnable: Runnable): ScheduledFuture<*> {
        // The delay is read as seconds, not milliseconds; a caller can use the returned future to
        // cancel the task before it runs.
        return scheduledExecutorService.schedule(runnable, delay, TimeUnit.SECONDS)
    }
}
