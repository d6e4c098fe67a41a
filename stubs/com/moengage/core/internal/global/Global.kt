/*
 * Stand-in for the maker's core SDK's process-wide settings and resources, written from this
 * library's calls.
 */
package com.moengage.core.internal.global

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * JavaScript switch for in-app WebViews.
 */
public class JsConfig(@Volatile public var isJavaScriptEnabled: Boolean = true)

public object GlobalCache {
    public val jsConfig: JsConfig = JsConfig()
}

public object GlobalResources {
    /**
     * Shared pool for work that must not wait behind an instance's task queue.
     */
    public val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "core-global").apply { isDaemon = true }
    }
}
