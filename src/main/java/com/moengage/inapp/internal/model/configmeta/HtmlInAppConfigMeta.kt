/*
 * Builds the base in-app config from an HTML campaign payload: id, orientations, type, template,
 * name and context are all copied from the payload at construction. primaryContainer is always
 * passed as null. The payload stays reachable through campaignPayload, which is open so a subclass
 * can override it with a narrower payload type.
 */
package com.moengage.inapp.internal.model.configmeta

import com.moengage.inapp.internal.model.HtmlCampaignPayload

/**
 * This class stores the meta config of all the
 * Html Campaigns
 *
 * No primary InAppContainer is stored for HTML campaigns,
 * the primary container is always null.
 * ----------------------------------------- *
 */
internal open class HtmlInAppConfigMeta(
    instanceId: String,
    open val campaignPayload: HtmlCampaignPayload,
    containerId: Int
) : InAppConfigMeta(
    instanceId = instanceId,
    campaignId = campaignPayload.campaignId,
    containerId = containerId,
    supportedOrientations = campaignPayload.supportedOrientations,
    inAppType = campaignPayload.inAppType,
    templateType = campaignPayload.templateType,
    campaignName = campaignPayload.campaignName,
    campaignContext = campaignPayload.campaignContext,
    primaryContainer = null
) {

    /**
     * Lists the payload first, then appends every base field through super.toString().
     */
    override fun toString(): String {
        return "HtmlInAppConfigMeta(" +
                "campaignPayload=$campaignPayload, ${super.toString()})"
    }
}
