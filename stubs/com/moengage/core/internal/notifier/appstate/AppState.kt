/*
 * Stand-in for the maker's core SDK's app-state notifications, written from this library's calls.
 */
package com.moengage.core.internal.notifier.appstate

import com.moengage.core.internal.notifier.ObserverData

public enum class AppState { APP_FOREGROUND, APP_BACKGROUND }

public data class AppStateData(
    public val state: AppState,
    public val shouldHandleAsync: Boolean,
    public val data: ObserverData = ObserverData()
)

public interface AppStateObserver {
    public fun onStateChange(data: AppStateData)
}
