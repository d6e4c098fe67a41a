/*
 * Turns in-app campaign payloads into the config meta objects that describe how a campaign is
 * displayed, and classifies campaigns as nudge or HTML. The payload's runtime class picks the meta
 * type, and for native payloads the template type also decides. Every result carries the SDK
 * instance's id.
 */
package com.moengage.inapp.internal

import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.configmeta.HtmlInAppConfigMeta
import com.moengage.inapp.internal.model.configmeta.HtmlNudgeConfigMeta
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.configmeta.NudgeConfigMeta
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.repository.InAppCache

/**
 * Branches are tested top to bottom, so a payload matching several checks takes the first. Any
 * other payload type throws ClassCastException instead of getting a default.
 */
internal fun CampaignPayload.toInAppConfigMeta(sdkInstance: SdkInstance): InAppConfigMeta =
    when (this) {
        is NativeCampaignPayload -> {
            // Only an exact "NON_INTRUSIVE" match gives a NudgeConfigMeta, which also carries
            // position. Any other value, including a different letter case, gives a plain
            // InAppConfigMeta.
            if (templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE)
                NudgeConfigMeta(
                    instanceId = sdkInstance.instanceMeta.instanceId,
                    campaignId = campaignId,
                    containerId = getContainerIdFromCampaignPayload(this),
                    supportedOrientations = supportedOrientations,
                    position = position,
                    inAppType = inAppType,
                    templateType = templateType,
                    campaignName = campaignName,
                    campaignContext = campaignContext,
                    primaryContainer = primaryContainer,
                )
            else InAppConfigMeta(
                instanceId = sdkInstance.instanceMeta.instanceId,
                campaignId = campaignId,
                containerId = getContainerIdFromCampaignPayload(this),
                supportedOrientations = supportedOrientations,
                inAppType = inAppType,
                templateType = templateType,
                campaignName = campaignName,
                campaignContext = campaignContext,
                primaryContainer = primaryContainer
            )
        }

        is HtmlNudgeCampaignPayload -> HtmlNudgeConfigMeta(
            instanceId = sdkInstance.instanceMeta.instanceId,
            position = position,
            campaignPayload = this,
            containerId = containerId
        )

        is HtmlCampaignPayload -> HtmlInAppConfigMeta(
            instanceId = sdkInstance.instanceMeta.instanceId,
            campaignPayload = this,
            containerId = getContainerIdFromCampaignPayload(this)
        )

        else -> throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
    }

internal fun InAppCampaign.isNudgeCampaign(): Boolean = campaignMeta.templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE

/**
 * Tests the inAppType enum rather than the template type, so a campaign can be both HTML and a
 * nudge.
 */
internal fun InAppCampaign.isHtmlCampaign(): Boolean = campaignMeta.inAppType == InAppType.HTML

internal fun CampaignPayload.isNudgeCampaign(): Boolean = templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE

/**
 * Looked up through InAppInstanceProvider on every access, not stored on the instance.
 */
internal val SdkInstance.inAppCache: InAppCache
    get() = InAppInstanceProvider.getCacheForInstance(this)
