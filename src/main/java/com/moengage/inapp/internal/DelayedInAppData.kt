/*
 * Pairs a campaign payload with the ScheduledFuture of the task that was scheduled for it.
 */
package com.moengage.inapp.internal

import com.moengage.inapp.internal.model.CampaignPayload
import java.util.concurrent.ScheduledFuture

internal data class DelayedInAppData(
    val payload: CampaignPayload,
    val scheduledFuture: ScheduledFuture<*>,
)
