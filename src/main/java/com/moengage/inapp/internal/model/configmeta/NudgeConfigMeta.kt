/*
 * Adds a screen position to the base in-app config for nudge campaigns. Every other constructor
 * argument is forwarded unchanged to InAppConfigMeta, so position is the only field stored here.
 * Unlike the HTML config, the primary container comes from the caller and may be non-null.
 */
package com.moengage.inapp.internal.model.configmeta

import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.enums.ScreenOrientation
import com.moengage.inapp.model.CampaignContext
import com.moengage.inapp.model.enums.InAppPosition

/**
 * This class stores the meta config of all the
 * Nudge Campaigns
 *
 * In case of Nudges we also store the Nudge [position]
 * ----------------------------------------- *
 */
internal class NudgeConfigMeta(
    instanceId: String,
    campaignId: String,
    containerId: Int,
    supportedOrientations: Set<ScreenOrientation>,
    val position: InAppPosition,
    inAppType: InAppType,
    templateType: String,
    campaignName: String,
    campaignContext: CampaignContext,
    primaryContainer: InAppContainer?
) : InAppConfigMeta(
    instanceId = instanceId,
    campaignId = campaignId,
    containerId = containerId,
    supportedOrientations = supportedOrientations,
    inAppType = inAppType,
    templateType = templateType,
    campaignName = campaignName,
    campaignContext = campaignContext,
    primaryContainer = primaryContainer
) {
    /**
     * Nests the full base description after the position, e.g. NudgeConfigMeta(position=...,
     * InAppConfigMeta(instanceId=..., ...)).
     */
    override fun toString(): String {
        return "NudgeConfigMeta(position=$position, ${super.toString()})"
    }
}
