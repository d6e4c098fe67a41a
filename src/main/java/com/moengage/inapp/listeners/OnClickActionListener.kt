package com.moengage.inapp.listeners

import androidx.annotation.MainThread
import com.moengage.inapp.model.ClickData

/**
 * OnClickActionListener is invoked when an action has been performed for InApp campaign and it can be
 * consumed/handled by the user.
 */
fun interface OnClickActionListener {
    /**
     * Triggered when an action has been performed for InApp campaign, then this method is invoked and
     * can be consumed.
     *
     * @param clickData object with nudge data.
     * @return true if the action has been performed by user else false
     */
    @MainThread
    fun onClick(
        clickData: ClickData,
    ): Boolean
}
