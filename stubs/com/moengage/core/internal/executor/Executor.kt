/*
 * Stand-in for the maker's core SDK's task executor, written from this library's calls: each SDK
 * instance runs its jobs in order on one background thread, a Looper's (the library builds its views
 * there, and views that animate ask for the calling thread's Looper).
 */
package com.moengage.core.internal.executor

import android.os.Handler
import android.os.HandlerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

/**
 * A named unit of background work. [isUnique] is kept as given but not acted on: the callers never say
 * what it means.
 */
public class Job(public val tag: String, public val isUnique: Boolean, public val block: () -> Unit) {
    override fun toString(): String = "Job(tag=$tag, isUnique=$isUnique)"
}

/**
 * Runs jobs and plain blocks on a single background thread, first in first out. A throw is logged and
 * does not stop the thread.
 */
public class TaskHandler(private val logger: Logger, threadName: String) {
    private val handler = Handler(HandlerThread(threadName).apply { isDaemon = true; start() }.looper)

    public fun execute(job: Job) {
        run(job.tag, job.block)
    }

    public fun submit(job: Job) {
        run(job.tag, job.block)
    }

    public fun submitRunnable(block: () -> Unit) {
        run("runnable", block)
    }

    public fun executeRunnable(block: () -> Unit) {
        run("runnable", block)
    }

    private fun run(tag: String, block: () -> Unit) {
        logger.log(LogLevel.VERBOSE) { "Core_TaskHandler run() : queued $tag" }
        handler.post {
            try {
                block()
            } catch (t: Throwable) {
                logger.log(LogLevel.ERROR, t) { "Core_TaskHandler run() : $tag failed" }
            }
        }
    }
}
