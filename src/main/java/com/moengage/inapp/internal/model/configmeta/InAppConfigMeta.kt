/*
 * Immutable base record of what an in-app campaign is shown with: identifiers, container id,
 * supported orientations, type, template, name and context. It is open so subclasses can add
 * fields such as a nudge position or an HTML payload. primaryContainer is nullable because the
 * HTML subclass always passes null.
 */
package com.moengage.inapp.internal.model.configmeta

import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.enums.ScreenOrientation
import com.moengage.inapp.model.CampaignContext

/**
 * This class stores config meta of all the
 * In App Campaigns
 * ----------------------------------------- *
 */
internal open class InAppConfigMeta(
    val instanceId: String,
    val campaignId: String,
    val containerId: Int,
    val supportedOrientations: Set<ScreenOrientation>,
    val inAppType: InAppType,
    val templateType: String,
    val campaignName: String,
    val campaignContext: CampaignContext,
    val primaryContainer: InAppContainer?
) {

    /**
     * The subclass toString overrides embed this whole string inside their own output.
     */
    override fun toString(): String {
        return "InAppConfigMeta(instanceId=$instanceId, campaignId=$campaignId, " +
                "containerId=$containerId, supportedOrientations=$supportedOrientations, " +
                "inAppType=$inAppType, templateType=$templateType, campaignName=$campaignName, " +
                "campaignContext=$campaignContext, primaryContainer=$primaryContainer)"
    }
}
