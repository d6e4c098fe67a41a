/*
 * General helpers of the in-app module used by the controller, the view builder, the evaluator
 * and the caches: the show gate, orientation, current state, screen data and nudge bookkeeping.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.isNotificationEnabled
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.CampaignTriggerType
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode
import com.moengage.inapp.internal.model.enums.ScreenOrientation
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.testinapp.CurrentState
import com.moengage.inapp.internal.repository.InAppCache
import com.moengage.inapp.model.enums.InAppPosition
import java.util.Collections

private const val TAG = "${MODULE_TAG}Utils"

/**
 * Screen name and orientation recorded when showInApp was last called; (null, -1) means unset.
 */
internal data class ScreenData(val screenName: String?, val screenOrientation: Int)

internal fun getInAppCache(sdkInstance: SdkInstance): InAppCache =
    InAppInstanceProvider.getCacheForInstance(sdkInstance)

internal fun isModuleEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
    InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).isModuleEnabled()

/**
 * Campaigns are shown only when the module is enabled and the meta has been synced.
 */
internal fun canShowInApp(context: Context, sdkInstance: SdkInstance): Boolean {
    val isModuleEnabled = isModuleEnabled(context, sdkInstance)
    val isMetaSynced = InAppInstanceProvider.getControllerForInstance(sdkInstance).isMetaSyncSuccessful()
    sdkInstance.logger.log { "$TAG canShowInApp() : isModuleEnabled: $isModuleEnabled, isMetaSynced: $isMetaSynced" }
    return isModuleEnabled && isMetaSynced
}

internal fun getCurrentOrientation(context: Context): Int = context.resources.configuration.orientation

internal fun canShowInAppInCurrentOrientation(
    currentOrientation: Int,
    supportedOrientations: Set<ScreenOrientation>
): Boolean = supportedOrientations.any { it.orientation == currentOrientation }

internal fun getCurrentState(sdkInstance: SdkInstance): CurrentState = CurrentState(
    InAppModuleManager.currentActivityName ?: "",
    getInAppCache(sdkInstance).inAppContext
)

internal fun logCurrentInAppState(context: Context, sdkInstance: SdkInstance) {
    val cache = getInAppCache(sdkInstance)
    sdkInstance.logger.log {
        "$TAG logCurrentInAppState() : Current Activity: ${InAppModuleManager.currentActivityName}, " +
            "App Orientation: ${getCurrentOrientation(context)}, Context: ${cache.inAppContext}, " +
            "InApp Visible: ${InAppModuleManager.isInAppVisible}, " +
            "Global State: ${InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).getGlobalState()}"
    }
}

/**
 * Every campaign of the pass is recorded as not processed because no activity was available.
 */
internal fun logActivityInstanceNotAvailable(campaigns: List<InAppCampaign>, sdkInstance: SdkInstance) {
    campaigns.forEach {
        sdkInstance.logger.log {
            "$TAG logActivityInstanceNotAvailable() : Activity not available, cannot process campaign: ${it.campaignMeta.campaignId}"
        }
    }
}

/**
 * A campaign with no context rule is valid in any context; otherwise one of its contexts must be
 * set.
 */
internal fun isCampaignValidInContext(
    sdkInstance: SdkInstance,
    currentContexts: Set<String>,
    priorityContexts: Set<String>?
): Boolean {
    if (priorityContexts.isNullOrEmpty()) return true
    val isValid = !Collections.disjoint(currentContexts, priorityContexts)
    sdkInstance.logger.log { "$TAG isCampaignValidInContext() : $currentContexts vs $priorityContexts: $isValid" }
    return isValid
}

/**
 * Checks once more, at display time, a campaign chosen earlier (for example after its delay). A
 * failure is logged against the payload as an impression stage failure.
 */
internal fun isCampaignEligibleForDisplay(
    context: Context,
    sdkInstance: SdkInstance,
    campaign: InAppCampaign,
    payload: CampaignPayload,
    triggerType: CampaignTriggerType
): Boolean {
    val activityName = InAppModuleManager.currentActivityName ?: run {
        logActivityInstanceNotAvailable(listOf(campaign), sdkInstance)
        return false
    }
    val statusCode = Evaluator(sdkInstance).isCampaignEligibleForDisplay(
        inAppCampaign = campaign,
        contexts = getInAppCache(sdkInstance).inAppContext,
        currentActivityName = activityName,
        globalState = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).getGlobalState(),
        currentOrientation = getCurrentOrientation(context),
        hasPushPermission = isNotificationEnabled(context),
        context = context,
        triggerType = triggerType,
        currentFrequencyDataStats = getFrequencyDataStats(context, sdkInstance)
    )
    if (statusCode == EvaluationStatusCode.SUCCESS) return true
    sdkInstance.logger.log { "$TAG isCampaignEligibleForDisplay() : ${campaign.campaignMeta.campaignId} not eligible: $statusCode" }
    InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).logImpressionStageFailure(payload, statusCode)
    return false
}

/**
 * Nudges keyed by position, each list in the order of the input (priority order).
 */
internal fun groupNudgesByPosition(campaigns: List<InAppCampaign>): Map<InAppPosition, List<InAppCampaign>> =
    campaigns.filter { it.campaignMeta.position != null }.groupBy { it.campaignMeta.position!! }

internal fun isCampaignVisible(inAppCache: InAppCache, activityName: String, campaignId: String): Boolean =
    inAppCache.visibleCampaigns[activityName]?.contains(campaignId) ?: false

internal fun isCampaignProcessing(inAppCache: InAppCache, campaignId: String): Boolean =
    inAppCache.processingCampaigns.contains(campaignId)

/**
 * Releases the position and campaign id reserved for a nudge whose display did not go through.
 */
internal fun removeProcessingNudgeFromCache(sdkInstance: SdkInstance, position: InAppPosition, campaignId: String) {
    sdkInstance.logger.log { "$TAG removeProcessingNudgeFromCache() : position: $position, campaignId: $campaignId" }
    InAppModuleManager.currentActivityName?.let { InAppModuleManager.removeProcessingNudgePosition(position, it) }
    getInAppCache(sdkInstance).removeProcessingNonIntrusiveNudge(campaignId)
}

/**
 * View id of the campaign's outermost container, as the view engines assign it.
 */
internal fun getContainerIdFromCampaignPayload(payload: CampaignPayload): Int = when (payload) {
    is NativeCampaignPayload -> payload.primaryContainer.id + CONTAINER_BASE_ID
    is HtmlNudgeCampaignPayload -> payload.containerId
    else -> HTML_CONTAINER_ID
}

/**
 * Screen size with the status and navigation bar heights, the frame the view engines lay out in.
 */
internal fun getViewCreationMeta(context: Context): ViewCreationMeta {
    val metrics = context.resources.displayMetrics
    return ViewCreationMeta(
        ViewDimension(metrics.widthPixels, metrics.heightPixels),
        getSystemDimension(context, "status_bar_height"),
        getSystemDimension(context, "navigation_bar_height")
    )
}

private fun getSystemDimension(context: Context, name: String): Int {
    val id = context.resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}
