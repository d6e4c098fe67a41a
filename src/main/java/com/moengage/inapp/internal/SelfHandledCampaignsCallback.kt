package com.moengage.inapp.internal

import com.moengage.core.listeners.FailureCallback
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.listeners.SelfHandledCampaignsAvailableListener
import com.moengage.inapp.model.SelfHandledCampaignsData

/**
 * Represents a callback for receiving self-handled in-app campaigns.
 */
internal sealed class SelfHandledCampaignsCallback {
    /**
     * A callback that uses the [SelfHandledCampaignsAvailableListener] interface.
     *
     * @property listener The listener that will be called when a self-handled campaign is available.
     */
    data class Listener(
        val listener: SelfHandledCampaignsAvailableListener
    ) : SelfHandledCampaignsCallback()

    /**
     * A callback that uses the success and failure callbacks.
     *
     * @property onSuccess The callback that will be called when a self-handled campaign is
     * available.
     * @property onFailure The callback that will be called when a self-handled campaign is
     * not available.
     */
    data class Callbacks(
        val onSuccess: SuccessCallback<SelfHandledCampaignsData?>,
        val onFailure: FailureCallback
    ) : SelfHandledCampaignsCallback()
}
