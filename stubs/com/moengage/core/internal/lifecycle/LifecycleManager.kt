/*
 * Stand-in for the maker's core SDK's app lifecycle tracking, written from this library's calls: it
 * counts started activities and tells the background listeners when the last one stops.
 */
package com.moengage.core.internal.lifecycle

import android.content.Context
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

public object LifecycleManager {
    private val backgroundListeners = CopyOnWriteArraySet<AppBackgroundListenerInternal>()
    private val startedActivities = AtomicInteger(0)

    public fun addBackgroundListener(listener: AppBackgroundListenerInternal) {
        backgroundListeners.add(listener)
    }

    public fun isAppForeground(): Boolean = startedActivities.get() > 0

    /**
     * Counts an activity start; true when it brings the app to the foreground.
     */
    public fun onActivityStarted(): Boolean = startedActivities.incrementAndGet() == 1

    /**
     * Counts an activity stop; true when it sends the app to the background.
     */
    public fun onActivityStopped(): Boolean =
        startedActivities.getAndUpdate { if (it > 0) it - 1 else 0 } == 1

    public fun notifyAppBackground(context: Context) {
        backgroundListeners.forEach {
            try {
                it.onAppBackground(context)
            } catch (t: Throwable) {
                Logger.print(Logger.ERROR, t) { "Core_LifecycleManager notifyAppBackground() : " }
            }
        }
    }
}
