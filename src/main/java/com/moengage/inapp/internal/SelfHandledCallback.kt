package com.moengage.inapp.internal

import com.moengage.core.listeners.FailureCallback
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.listeners.SelfHandledAvailableListener
import com.moengage.inapp.model.SelfHandledCampaignData

/**
 * Represents a callback for receiving self-handled in-app campaigns.
 */
internal sealed class SelfHandledCallback {

    /**
     * A callback that uses the [SelfHandledAvailableListener] interface.
     *
     * @property listener The listener that will be called when a self-handled campaign is available.
     */
    data class Listener(
        val listener: SelfHandledAvailableListener
    ) : SelfHandledCallback()

    /**
     * A callback that uses the success and failure callbacks.
     *
     * @property onSuccess The callback that will be called when a self-handled campaign is
     * available.
     * @property onFailure The callback that will be called when a self-handled campaign is
     * not available.
     */
    data class Callbacks(
        val onSuccess: SuccessCallback<SelfHandledCampaignData?>,
        val onFailure: FailureCallback
    ) : SelfHandledCallback()
}
