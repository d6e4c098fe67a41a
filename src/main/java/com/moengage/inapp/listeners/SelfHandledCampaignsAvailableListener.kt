package com.moengage.inapp.listeners

import androidx.annotation.MainThread
import com.moengage.inapp.model.SelfHandledCampaignsData

/**
 * SelfHandledCampaignsAvailableListener is invoked when new Self Handled campaigns are available.
 */
fun interface SelfHandledCampaignsAvailableListener {
    /**
     * Triggered when the Self Handled campaigns are available to consume.
     *
     * @param campaigns object containing the Self Handled campaigns, or null if none are available.
     */
    @MainThread
    fun onCampaignsAvailable(
        campaigns: SelfHandledCampaignsData?,
    )
}
