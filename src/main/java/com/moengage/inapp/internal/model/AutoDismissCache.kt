/*
 * Immutable holder that pairs a campaign id with its dismiss Runnable.
 */
package com.moengage.inapp.internal.model

internal data class AutoDismissCache(
    val campaignId: String,
    val dismissRunnable: Runnable,
)
