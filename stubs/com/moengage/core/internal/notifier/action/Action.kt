/*
 * Stand-in for the maker's core SDK's action notifications, written from this library's calls.
 */
package com.moengage.core.internal.notifier.action

import com.moengage.core.internal.notifier.ObserverData

public enum class Action { EVENT_TRACKED }

/**
 * EVENT_TRACKED data keys: "eventName", "eventAttributes" (JSONObject), "datapoint" (JSONObject), "time" (Long).
 */
public data class ActionData(
    public val action: Action,
    public val shouldHandleAsync: Boolean,
    public val data: ObserverData = ObserverData()
)

public interface ActionObserver {
    public fun onAction(data: ActionData)
}
