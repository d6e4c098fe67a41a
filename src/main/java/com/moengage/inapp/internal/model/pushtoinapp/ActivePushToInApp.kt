package com.moengage.inapp.internal.model.pushtoinapp

import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_FULL_SCREEN
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_POP_UP
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Identifies an active push-to-in-app that an incoming in-app can be checked against.
 *
 * [sourcePushCampaignId] holds the id of the push campaign the active in-app came from, if any.
 */
internal data class ActivePushToInApp(
    val campaignId: String,
    val templateType: String,
    val position: InAppPosition?,
    val sourcePushCampaignId: String? = null
) {
    /**
     * Template-aware matching rule. A full-screen or popup in-app conflicts with any
     * other full-screen or popup in-app regardless of position; two non-full-screen,
     * non-popup in-app conflict only if their positions are set and match.
     */
    fun conflictsWith(
        incomingCampaignTemplateType: String,
        incomingCampaignPosition: InAppPosition?
    ): Boolean {
        val activeCampaignIsFullPopup = isFullScreenOrPopup(templateType)
        val incomingCampaignIsFullPopup = isFullScreenOrPopup(incomingCampaignTemplateType)
        // A full-screen or popup in-app paired with any other template falls to else and never
        // conflicts.
        return when {
            activeCampaignIsFullPopup && incomingCampaignIsFullPopup -> true
            // Null positions never conflict, even when both sides are null.
            !activeCampaignIsFullPopup && !incomingCampaignIsFullPopup ->
                position != null && position == incomingCampaignPosition
            else -> false
        }
    }

    /**
     * Exact, case-sensitive comparison; any other template string counts as neither full-screen
     * nor popup.
     */
    private fun isFullScreenOrPopup(type: String): Boolean        = type == IN_APP_TEMPLATE_TYPE_POP_UP
            || type == IN_APP_TEMPLATE_TYPE_FULL_SCREEN
}
