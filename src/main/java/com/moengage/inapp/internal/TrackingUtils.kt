/*
 * Tracks what happened to a campaign on screen, shown, clicked, dismissed or dismissed by the
 * module itself, as non-interactive events of the instance carrying the campaign's id, name and
 * context attributes, and as a delivery stat of the campaign under the event's name, uploaded with
 * the other stats. A click also marks the stored campaign clicked.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.enums.StateUpdateType
import com.moengage.inapp.model.CampaignData

internal const val EVENT_IN_APP_SHOWN = "MOE_IN_APP_SHOWN"
internal const val EVENT_IN_APP_CLICKED = "MOE_IN_APP_CLICKED"
internal const val EVENT_IN_APP_DISMISSED = "MOE_IN_APP_DISMISSED"
internal const val EVENT_IN_APP_AUTO_DISMISS = "MOE_IN_APP_AUTO_DISMISS"

private const val TAG = "${MODULE_TAG}TrackingUtils"

internal fun trackInAppShown(context: Context, sdkInstance: SdkInstance, campaignData: CampaignData) =
    trackCampaignEvent(context, sdkInstance, EVENT_IN_APP_SHOWN, campaignData)

/**
 * [widgetId] is the clicked widget, or -1 for a click on the in-app as a whole.
 */
internal fun trackInAppClicked(
    context: Context,
    sdkInstance: SdkInstance,
    campaignData: CampaignData,
    widgetId: Int = -1
) {
    trackCampaignEvent(context, sdkInstance, EVENT_IN_APP_CLICKED, campaignData) {
        if (widgetId != -1) addAttribute("widget_id", widgetId)
    }
    sdkInstance.taskHandler.execute(
        getUpdateCampaignStatusJob(context, sdkInstance, StateUpdateType.CLICKED, campaignData.campaignId)
    )
}

internal fun trackInAppDismissed(context: Context, sdkInstance: SdkInstance, campaignData: CampaignData) =
    trackCampaignEvent(context, sdkInstance, EVENT_IN_APP_DISMISSED, campaignData)

/**
 * A dismissal the module made itself; [source] tells why (context change, auto dismiss, app
 * background).
 */
internal fun trackAutoDismiss(
    context: Context,
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta,
    source: String
) = trackCampaignEvent(
    context,
    sdkInstance,
    EVENT_IN_APP_AUTO_DISMISS,
    CampaignData(inAppConfigMeta.campaignId, inAppConfigMeta.campaignName, inAppConfigMeta.campaignContext)
) { addAttribute(ATTR_KEY_IN_APP_DISMISS_SOURCE, source) }

private fun trackCampaignEvent(
    context: Context,
    sdkInstance: SdkInstance,
    eventName: String,
    campaignData: CampaignData,
    extra: Properties.() -> Unit = {}
) {
    sdkInstance.logger.log { "$TAG trackCampaignEvent() : $eventName, ${campaignData.campaignId}" }
    val properties = Properties()
        .addAttribute("campaign_id", campaignData.campaignId)
        .addAttribute("campaign_name", campaignData.campaignName)
    campaignData.campaignContext.attributes.forEach { (key, value) -> properties.addAttribute(key, value) }
    properties.extra()
    properties.setNonInteractive()
    MoEAnalyticsHelper.trackEvent(context, eventName, properties, sdkInstance.instanceMeta.instanceId)
    InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
        .updateStatForCampaign(campaignData.campaignContext, eventName)
}
