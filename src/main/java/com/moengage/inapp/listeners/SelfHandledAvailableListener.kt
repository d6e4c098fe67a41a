package com.moengage.inapp.listeners

import androidx.annotation.MainThread
import com.moengage.inapp.model.SelfHandledCampaignData

/**
 * SelfHandledAvailableListener is invoked when new Self Handled available.
 */
fun interface SelfHandledAvailableListener {
    /**
     * Triggered when the Self Handled is available to consume.
     *
     * @param data object containing the Self Handled campaign, or null if none is available.
     */
    @MainThread
    fun onSelfHandledAvailable(
        data: SelfHandledCampaignData?,
    )
}
