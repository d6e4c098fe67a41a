package com.moengage.inapp.internal.model.configmeta

import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.model.enums.InAppPosition

/**
 * This class stores the meta config of all the
 * HTML Nudge Campaigns
 *
 * In case of HTML Nudges we also store the Nudge [position]
 * ----------------------------------------- *
 */
internal class HtmlNudgeConfigMeta(
    instanceId: String,
    val position: InAppPosition,
    override val campaignPayload: HtmlNudgeCampaignPayload,
    containerId: Int
) : HtmlInAppConfigMeta(
    instanceId = instanceId,
    campaignPayload = campaignPayload,
    containerId = containerId
)
