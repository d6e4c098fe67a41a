package com.moengage.inapp.internal.model.enums

/**
 * Defines when frequency capping activity data is going to be synced
 * */
internal enum class UserFrequencyCappingActivitySyncType {
    /**
     * Add to scheduled events
     * */
    SCHEDULED,

    /**
     * On logout
     * */
    ON_LOGOUT
}
