package com.moengage.inapp.listeners

import androidx.annotation.MainThread
import com.moengage.inapp.model.InAppData

/**
 * InAppLifeCycleListener is invoked when an InApp campaign has been shown and dismissed to the user.
 */
interface InAppLifeCycleListener {
    /**
     * Triggered when the InApp is shown to the user after a satisfied trigger condition.
     *
     * @param inAppData object containing the shown InApp.
     */
    @MainThread
    fun onShown(
        inAppData: InAppData,
    )

    /**
     * Triggered when the InApp is dismissed, after an action of the user on the InApp or automatical dismiss.
     *
     * @param inAppData object containing the dismissed InApp.
     */
    @MainThread
    fun onDismiss(
        inAppData: InAppData,
    )
}
