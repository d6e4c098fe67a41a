/*
 * Stand-in for the maker's core SDK's user-state notifications, written from this library's calls.
 */
package com.moengage.core.internal.notifier.userstate

import com.moengage.core.internal.notifier.ObserverData

public enum class UserState {
    LOGOUT_STARTED, LOGOUT_COMPLETED, USER_IDENTITY_SET, USER_UNIQUE_ID_SET, USER_IDENTITY_UPDATED,
    SESSION_CHANGED, USER_DELETION_STARTED, USER_DELETION_COMPLETED, USER_UN_REGISTRATION_STARTED, USER_UN_REGISTERED
}

/**
 * Data keys: "isForced" (Boolean, LOGOUT_COMPLETED), "uid" (String) and "identities" (Map<String, String>).
 */
public data class UserStateData(
    public val state: UserState,
    public val shouldHandleAsync: Boolean,
    public val data: ObserverData = ObserverData()
)

public interface UserStateObserver {
    public fun onStateChange(data: UserStateData)
}
