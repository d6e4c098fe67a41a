package com.moengage.inapp.model

import com.moengage.inapp.model.actions.Action

/**
 * Model to represent click data.
 *
 * @param baseData base data of the InApp. Reference [InAppBaseData].
 *
 * @param action object containing Action of the InApp.
 */
class ClickData(
    baseData: InAppBaseData,
    val action: Action,
) : InAppBaseData(baseData) {
    /**
     * Prints the shared base fields plus the action, so a click log identifies both campaign and
     * action.
     */
    override fun toString(): String {
        return "ClickData(accountMeta=$accountMeta, campaignData=$campaignData, action=$action)"
    }
}
