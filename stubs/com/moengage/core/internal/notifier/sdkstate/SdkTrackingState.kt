/*
 * Stand-in for the maker's core SDK's SDK-state notifications, written from this library's calls.
 */
package com.moengage.core.internal.notifier.sdkstate

import com.moengage.core.internal.notifier.ObserverData

public enum class SdkTrackingState { SDK_INITIALISED, SDK_DE_INITIALISED, SDK_ENVIRONMENT_SWITCHED, SDK_STORAGE_STATE_CHANGED }

/**
 * SDK_DE_INITIALISED data key: "shouldDeInitialiseGlobalInstance" (Boolean).
 */
public data class SdkTrackingStateData(
    public val state: SdkTrackingState,
    public val shouldHandleAsync: Boolean,
    public val data: ObserverData = ObserverData()
)

public interface SdkTrackingStateObserver {
    public fun onStateChange(data: SdkTrackingStateData)
}
