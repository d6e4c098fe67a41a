/*
 * Decides which in-app campaigns may be displayed right now and records, through the delivery
 * logger, why each of the others was turned away. Both list methods drop campaigns that are
 * already scheduled for delayed display and log the rest as attempted. They then read the current
 * activity name and one snapshot of frequency counts, and run each campaign through
 * isCampaignEligibleForDisplay. That method applies frequency capping first, then nudge,
 * push-permission, orientation, blocked-screen, global delay, expiry, screen, context, max count,
 * campaign delay and web-view checks, and returns the first failing code. Frequency capping chains
 * all-campaigns, trigger-type and tag limits, each built on evaluateFrequencyLimit and
 * getFrequencyCount, and merges their per-stage counts into one FrequencyData that goes to the
 * controller on success.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.canUseWebView
import com.moengage.core.internal.utils.currentISOTime
import com.moengage.core.internal.utils.isNotificationEnabled
import com.moengage.inapp.internal.model.InAppGlobalState
import com.moengage.inapp.internal.model.enums.CampaignSubType
import com.moengage.inapp.internal.model.enums.CampaignTriggerType
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode
import com.moengage.inapp.internal.model.frequencycapping.BaseFrequencyCapRule
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCappingEvaluationStatus
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyDataStatsType
import com.moengage.inapp.internal.model.frequencycapping.TimeUnit
import com.moengage.inapp.internal.model.meta.InAppCampaign
import java.util.Collections

/**
 * The only state kept is sdkInstance. Caches, delivery loggers and the controller are looked up
 * through InAppInstanceProvider on each use, so every evaluation reads and writes the state of
 * that one SDK instance.
 */
internal class Evaluator(private val sdkInstance: SdkInstance) {

    /**
     * Prefix for every log message written by this class.
     */
    private val tag = "${MODULE_TAG}Evaluator"

    /**
     * Returns the first campaign, in the order of campaignList, that passes every check, so the
     * list order acts as priority. Campaigns after the winner are not evaluated; they are logged
     * as losing to a higher-priority campaign. Returns null when the current activity name is
     * unknown or when no campaign qualifies.
     */
    fun getEligibleCampaignFromList(
        campaignList: List<InAppCampaign>,
        globalState: InAppGlobalState,
        appContext: Set<String>?,
        context: Context,
        triggerType: CampaignTriggerType
    ) : InAppCampaign? {
        // Stays null unless the loop finds a campaign with SUCCESS; the post-loop logging and the
        // return value both depend on it.
        var eligibleCampaign: InAppCampaign? = null
        sdkInstance.logger.log(message = {
            "$tag getEligibleCampaignFromList(): Exclude already scheduled delay in-app campaigns " +
                    "with campaignIds=${InAppInstanceProvider.getCacheForInstance(sdkInstance).scheduledCampaigns.keys}"
        })
        // A campaign whose id is already a key in the cache's scheduledCampaigns is waiting for
        // delayed display, so it is removed before any logging or evaluation. It is never logged
        // as attempted in this pass.
        val eligibleCampaignList =
            campaignList.filter {
                !InAppInstanceProvider.getCacheForInstance(sdkInstance)
                    .scheduledCampaigns.containsKey(it.campaignMeta.campaignId)
            }

        // The same delivery logger records attempts, per-campaign failures and high-priority
        // losses for this pass.
        val deliveryLogsHandler = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
        // Attempts are logged before the activity check, so when processing stops for a missing
        // activity, each campaign still has an attempt entry followed by an activity-not-available
        // entry.
        deliveryLogsHandler.logCampaignAttempted(eligibleCampaignList)

        // Declared outside the loop because the loop after the break resumes from this index to
        // log the campaigns that rank below the winner.
        var i = 0
        // The return inside the run block leaves getEligibleCampaignFromList itself, not just the
        // lambda. Without an activity name no campaign is evaluated and the method yields null.
        val currentActivityName =
            InAppModuleManager.currentActivityName ?: run {
                sdkInstance.logger.log(
                    priority = Logger.ERROR,
                    message = {
                        "$tag getEligibleCampaignFromList() : Activity name is null cannot process campaigns"
                    }
                )
                // Records for every filtered campaign that it could not be processed because no
                // activity was available.
                logActivityInstanceNotAvailable(eligibleCampaignList, sdkInstance)
                return null
            }
        // Read once before the loop and passed to every campaign evaluated in this pass.
        val currentFrequencyDataStats = getFrequencyDataStats(context, sdkInstance)
        // Orientation and notification permission are read again for each campaign inside the call
        // below, while the activity name and frequency stats stay fixed for the whole pass.
        while (i < eligibleCampaignList.size) {
            val currentCampaign = eligibleCampaignList[i]
            when (
                val statusCode = isCampaignEligibleForDisplay(
                    inAppCampaign = currentCampaign,
                    contexts = appContext,
                    currentActivityName = currentActivityName,
                    globalState = globalState,
                    currentOrientation = getCurrentOrientation(context),
                    hasPushPermission = isNotificationEnabled(context),
                    context = context,
                    currentFrequencyDataStats = currentFrequencyDataStats,
                    triggerType = triggerType
                )
            ) {
                // Stops at the first success. By this point isCampaignEligibleForDisplay has
                // already handed this campaign's frequency data to the controller, unless both
                // ignore flags are set.
                EvaluationStatusCode.SUCCESS -> {
                    sdkInstance.logger.log(message = {
                        "$tag getEligibleCampaignFromList() : Suitable campaign found: " +
                                currentCampaign.campaignMeta.campaignId
                    })
                    eligibleCampaign = currentCampaign
                    break
                }

                // Gets an extra INFO log line, because this code means the campaign has nothing
                // left to do (for example a push opt-in when permission is already granted). For
                // the delivery log it is treated like any other failure.
                EvaluationStatusCode.CAMPAIGN_PURPOSE_SERVED -> {
                    sdkInstance.logger.log(
                        priority = Logger.INFO,
                        message = {
                            "$tag getEligibleCampaignFromList() : Cannot show campaign: " +
                                    "${currentCampaign.campaignMeta.campaignId} reason: ${statusCode.name}"
                        }
                    )
                    deliveryLogsHandler.logPriorityStageFailure(currentCampaign, statusCode)
                }

                else -> deliveryLogsHandler.logPriorityStageFailure(currentCampaign, statusCode)
            }
            // Reached only when the campaign failed; a success leaves the loop through break, so i
            // still points at the winner.
            i++
        }

        // Example: with five campaigns and a winner at index 1, i++ moves past the winner and
        // indices 2, 3 and 4 are each logged as losing to it. Index 0 was already logged as a
        // priority-stage failure inside the loop.
        eligibleCampaign?.let {
            //loop remaining campaigns. push all campaigns as low priority
            i++
            val timestamp = currentISOTime()
            while (i < eligibleCampaignList.size) {
                val currentCampaign = eligibleCampaignList[i]
                // The winner's id goes in twice: as the raw campaignId and as the formatted id.
                // When the winner has no campaignContext, the raw campaignId stands in for the
                // formatted one.
                deliveryLogsHandler.logHighPriorityCampaignsAvailableError(
                    currentCampaign, "PRT_HIGH_PRT_CMP_AVL", timestamp,
                    arrayListOf(it.campaignMeta.campaignId),
                    arrayListOf(it.campaignMeta.campaignContext?.formattedCampaignId ?: it.campaignMeta.campaignId)
                )
                i++
            }
        }
        sdkInstance.logger.log(message = {
            "$tag getEligibleCampaignFromList() : Eligible campaign: $eligibleCampaign"
        })
        return eligibleCampaign
    }

    /**
     * Uses the same filtering, attempt logging and activity check as getEligibleCampaignFromList,
     * but evaluates every campaign and returns all that pass, in input order. The trigger type is
     * always SCREEN_LOAD, so screen-load trigger capping applies whatever the caller is doing.
     * Each passing campaign has its frequency data passed to the controller, even if the caller
     * later displays only some of them. No high-priority loss entries are logged here.
     */
    fun getAllEligibleCampaignsFromList(
        campaignList: List<InAppCampaign>, globalState: InAppGlobalState,
        appContext: Set<String>?, context: Context
    ): List<InAppCampaign> {
        sdkInstance.logger.log(message = {
            "$tag getAllEligibleCampaignsFromList(): Exclude already scheduled delay in-app campaigns with campaignIds=${InAppInstanceProvider.getCacheForInstance(
                sdkInstance
            ).scheduledCampaigns.keys}"
        })
        // Excludes campaigns already waiting in scheduledCampaigns, the same as in the
        // single-result method.
        val eligibleCampaignList =
            campaignList.filter {
                !InAppInstanceProvider.getCacheForInstance(sdkInstance).scheduledCampaigns.containsKey(
                    it.campaignMeta.campaignId
                )
            }

        val deliveryLogsHandler = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
        deliveryLogsHandler.logCampaignAttempted(eligibleCampaignList)
        // Returns an empty list, never null, when no activity name is available.
        val currentActivityName = InAppModuleManager.currentActivityName ?: run {
            sdkInstance.logger.log(
                priority = Logger.ERROR,
                message = {
                    "$tag getAllEligibleCampaignsFromList() : Activity name is null cannot process campaigns"
                }
            )
            logActivityInstanceNotAvailable(eligibleCampaignList, sdkInstance)
            return emptyList()
        }

        // Filled only with campaigns whose evaluation returned SUCCESS, so the order of
        // campaignList is kept.
        val eligibleCampaignsToBeReturned = ArrayList<InAppCampaign>()
        // One snapshot of frequency counts serves the whole loop.
        val currentFrequencyDataStats = getFrequencyDataStats(context, sdkInstance)
        for (campaign in eligibleCampaignList) {
            when (
                val statusCode = isCampaignEligibleForDisplay(
                    inAppCampaign = campaign,
                    contexts = appContext,
                    currentActivityName = currentActivityName,
                    globalState = globalState,
                    currentOrientation = getCurrentOrientation(context),
                    hasPushPermission = isNotificationEnabled(context),
                    context = context,
                    currentFrequencyDataStats = currentFrequencyDataStats,
                    triggerType = CampaignTriggerType.SCREEN_LOAD
                )
            ) {
                EvaluationStatusCode.SUCCESS -> {
                    sdkInstance.logger.log(message = {
                        "$tag getAllEligibleCampaignsFromList() : Suitable campaign found: " +
                                campaign.campaignMeta.campaignId
                    })
                    // Unlike the single-result method, the loop does not stop here, so every later
                    // campaign is still evaluated.
                    eligibleCampaignsToBeReturned.add(campaign)
                }

                EvaluationStatusCode.CAMPAIGN_PURPOSE_SERVED -> {
                    sdkInstance.logger.log(
                        priority = Logger.INFO,
                        message = {
                            "$tag getAllEligibleCampaignsFromList() : Cannot show campaign: " +
                                    "${campaign.campaignMeta.campaignId} reason: ${statusCode.name}"
                        }
                    )
                    deliveryLogsHandler.logPriorityStageFailure(campaign, statusCode)
                }

                else -> deliveryLogsHandler.logPriorityStageFailure(campaign, statusCode)
            }
        }
        sdkInstance.logger.log(message = {
            "$tag getAllEligibleCampaignsFromList() : Eligible campaign: $eligibleCampaignsToBeReturned"
        })
        return eligibleCampaignsToBeReturned
    }

    /**
     * InApp can be shown if there is no last screen data, it is unset, or it matches the current
     * screen name and orientation.
     */
    fun canShowInAppOnScreen(
        lastScreenData: ScreenData?,
        currentScreenName: String?,
        currentOrientation: Int
    ): Boolean {
        if (lastScreenData == null) return true
        // Because && binds tighter than ||, this reads as "fully unset, or exact match". A record
        // with a null name but a real orientation matches only when the current name is also null
        // and the orientation is equal. Example: last ("Home", 1) against current ("Home", 2)
        // gives false.
        return lastScreenData.screenName == null && lastScreenData.screenOrientation == -1 ||
                lastScreenData.screenName == currentScreenName && lastScreenData.screenOrientation == currentOrientation
    }

    /**
     * InApp cannot be shown on an activity present in the blocked list.
     */
    fun canShowInAppOnActivity(
        activityName: String,
        blockedActivityList: Set<String>
    ): Boolean {
        // Uses an exact, case-sensitive string match against the set. A blocked activity is logged
        // at INFO before false is returned.
        return if (blockedActivityList.contains(activityName)) {
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = { "$tag canShowInAppOnActivity() : InApp blocked on screen: $activityName" }
            )
            false
        } else {
            true
        }
    }

    /**
     * Checks run in a fixed order and the first failure's code is returned, so a campaign that is
     * frequency-capped reports the capping code even if it has also expired. It is not a pure
     * query: on SUCCESS, unless both ignore flags are set, it calls the controller's
     * updateCampaignFCEvaluationState with the counts from frequency capping and the trigger type.
     */
    fun isCampaignEligibleForDisplay(
        inAppCampaign: InAppCampaign,
        contexts: Set<String>?,
        currentActivityName: String,
        globalState: InAppGlobalState,
        currentOrientation: Int,
        hasPushPermission: Boolean,
        context: Context,
        triggerType : CampaignTriggerType,
        currentFrequencyDataStats: Map<FrequencyDataStatsType, FrequencyData>
    ): EvaluationStatusCode {
        // meta holds the configured rules and state holds the runtime history (showCount,
        // lastShowTime) that the max-count and per-campaign delay checks compare against.
        val meta = inAppCampaign.campaignMeta
        val state = inAppCampaign.campaignState
        sdkInstance.logger.log(message = {
            "$tag isCampaignEligibleForDisplay() : Evaluating: ${meta.campaignId}\n Campaign meta: $meta \n State: $state"
        })

        // Computed before any other check. Its frequencyData is what gets passed to the controller
        // at the end if every check passes.
        var frequencyCappingEvaluationStatus =
            evaluateFrequencyCapping(inAppCampaign, triggerType, currentFrequencyDataStats)

        sdkInstance.logger.log(message = {
            "$tag isCampaignEligibleForDisplay() : frequencyCappingEvaluationStatus:" +
                    " frequencyCappingEvaluationStatus currentFrequencyDataStats: $currentFrequencyDataStats"
        })
        // A campaign with ignoreGlobalFrequencyCapping skips this gate even when capping failed.
        // When both ignore flags are set, evaluateFrequencyCapping already returns SUCCESS without
        // evaluating.
        if (inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalFrequencyCapping.not() &&
            frequencyCappingEvaluationStatus.evaluationStatusCode != EvaluationStatusCode.SUCCESS) {
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: ${frequencyCappingEvaluationStatus.evaluationStatusCode}"
                }
            )
            return frequencyCappingEvaluationStatus.evaluationStatusCode
        }
        // Only nudge campaigns that have a position are limited here. A nudge without a position
        // skips both the per-screen limit and the position check.
        if(inAppCampaign.isNudgeCampaign() && meta.position != null) {
            // Checked per activity, so the limit counts nudges on the current activity only.
            if(InAppModuleManager.hasMaxNudgeDisplayLimitReached(currentActivityName)){
                sdkInstance.logger.log(message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: Max nudges display limit has reached."
                })
                return EvaluationStatusCode.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED
            } else {
                sdkInstance.logger.log(message = {
                    "$tag isCampaignEligibleForDisplay() : Max nudges display on screen check passed"
                })
            }
            // A position already taken on this activity by another visible nudge blocks this
            // campaign with NUDGE_POSITION_UNAVAILABLE.
            if(InAppModuleManager.isNudgePositionVisible(meta.position!!, currentActivityName)) {
                sdkInstance.logger.log(message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: Another nudge is already shown in position: ${meta.position}."
                })
                return EvaluationStatusCode.NUDGE_POSITION_UNAVAILABLE
            } else {
                sdkInstance.logger.log(message = {
                    "$tag isCampaignEligibleForDisplay() : " +
                            "Position availability check passed for position: ${meta.position}"
                })
            }
        }
        // A push opt-in campaign has no purpose once notifications are enabled, so it returns
        // CAMPAIGN_PURPOSE_SERVED. The list methods log this at INFO as well as to the delivery
        // log.
        if (meta.campaignSubType == CampaignSubType.PUSH_OPT_IN && hasPushPermission) {
            sdkInstance.logger.log(message = {
                "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                        " reason: The App already has Notification permission."
            })
            return EvaluationStatusCode.CAMPAIGN_PURPOSE_SERVED
        }

        // The current orientation must be one of the campaign's supportedOrientations, otherwise
        // ORIENTATION_NOT_SUPPORTED is returned.
        if (!canShowInAppInCurrentOrientation(currentOrientation, meta.supportedOrientations)) {
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " current screen orientation: $currentOrientation supported orientations : ${meta.supportedOrientations}" +
                            " reason: in-app is not supported on current orientation."
                }
            )
            return EvaluationStatusCode.ORIENTATION_NOT_SUPPORTED
        }

        // The blocked set is the app's optedOutScreenName from the init config, so a match blocks
        // every campaign on that activity.
        if (!canShowInAppOnActivity(
                currentActivityName,
                sdkInstance.initConfig.inApp.optedOutScreenName
            )
        ) {
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: in-app blocked on screen."
                }
            )
            return EvaluationStatusCode.BLOCKED_ON_SCREEN
        } else {
           sdkInstance.logger.log(
               message = { "$tag isCampaignEligibleForDisplay() : InApp Blocked on screen check passed." }
           )
        }

        // global minimum delay is enforced unless the campaign ignores it
        if (globalState.lastShowTime + globalState.globalDelay > globalState.currentDeviceTime
            && !inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalDelay
        ) {
            // Example: lastShowTime 1000, globalDelay 900 and currentDeviceTime 1500 give 1900 >
            // 1500, so the campaign fails with GLOBAL_DELAY unless ignoreGlobalDelay is set. All
            // three values must be in the same time unit.
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId} " +
                            "reason: global delay failure"
                }
            )
            return EvaluationStatusCode.GLOBAL_DELAY
        } else {
            sdkInstance.logger.log(
                message = { "$tag isCampaignEligibleForDisplay() : Global minimum delay check passed." }
            )
        }

        // The comparison is strict, so a campaign whose expiryTime equals currentDeviceTime is
        // still eligible.
        if (meta.expiryTime < globalState.currentDeviceTime) {
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId} " +
                            "reason: campaign expired"
                }
            )
            return EvaluationStatusCode.EXPIRY
        }else {
            sdkInstance.logger.log(
                message = {
                    "$tag isCampaignEligibleForDisplay() : Campaign expiry check passed."
                }
            )
        }

        //check if display rules allows the showing of in-app on current screen
        val screenNames = meta.displayControl.rules.screenNames
        // A null or empty screenNames list means any screen. Otherwise the current activity name
        // must appear in it exactly.
        if (!screenNames.isNullOrEmpty() && !screenNames.contains(currentActivityName)) {
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: cannot show in-app on $currentActivityName"
                }
            )
            return EvaluationStatusCode.INVALID_SCREEN
        } else {
            sdkInstance.logger.log(
                message = {
                    "$tag isCampaignEligibleForDisplay() : Show only in screen check has passed"
                }
            )
        }

        // A campaign with contexts needs at least one of them to be in the caller's app contexts.
        // Example: campaign contexts {"a", "b"} with app contexts {"b"} passes; with {"c"} it
        // fails. A campaign without contexts passes this check for any caller.
        val campaignContexts = meta.displayControl.rules.context
        if (!campaignContexts.isNullOrEmpty()) {
             // Null app contexts fail at once with INVALID_CONTEXT and no log line. An empty set
             // goes on to the disjoint check and also fails.
             if(contexts == null) return EvaluationStatusCode.INVALID_CONTEXT
            // Collections.disjoint is true when the two collections share no element, which is the
            // failure case.
            if (Collections.disjoint(
                    contexts,
                    meta.displayControl.rules.context
                )
            ) {
                sdkInstance.logger.log(
                    priority = Logger.INFO,
                    message = {
                        "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                                " reason: invalid current context"
                    }
                )
                return EvaluationStatusCode.INVALID_CONTEXT
            }
        }
        sdkInstance.logger.log(
            message = { "$tag isCampaignEligibleForDisplay(): Context check has passed." }
        )

        // A maxCount of zero or less means there is no lifetime limit.
        if (meta.deliveryControl.frequencyCapping.maxCount > 0) {
            // Example: maxCount 3 with showCount 3 returns MAX_COUNT; showCount 2 passes.
            if (state.showCount >= meta.deliveryControl.frequencyCapping.maxCount) {
                sdkInstance.logger.log(
                    priority = Logger.INFO,
                    message = {
                        "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                                " reason: already shown max times"
                    }
                )

                return EvaluationStatusCode.MAX_COUNT
            }
        }
        sdkInstance.logger.log(
            message = { "$tag isCampaignEligibleForDisplay(): Max count check passed." }
        )

        // Unlike the global delay, this per-campaign gap has no ignore flag. Example: lastShowTime
        // 5000, minimumDelay 600 and now 5300 give 5600 > 5300, so it fails with CAMPAIGN_DELAY.
        if (state.lastShowTime + meta.deliveryControl.frequencyCapping.minimumDelay > globalState.currentDeviceTime) {
            sdkInstance.logger.log(
                priority = Logger.INFO,
                message = {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId} " +
                            "reason: minimum delay between same campaign"
                }
            )

            return EvaluationStatusCode.CAMPAIGN_DELAY
        }

        // Only HTML campaigns need a usable WebView; native campaigns skip this check.
        if (inAppCampaign.isHtmlCampaign()) {
            if (canUseWebView(context).not()) {
                sdkInstance.logger.log(
                    priority = Logger.INFO,
                    message = {
                        "$tag isCampaignEligibleForDisplay() : Web-view cannot be used, either does not exist or is disabled." +
                                " Cannot render HTML Campaign"
                    }
                )

                return EvaluationStatusCode.WEB_VIEW_NOT_AVAILABLE
            }
        }

        sdkInstance.logger.log(
            message = { "$tag isCampaignEligibleForDisplay(): Minimum delay between same campaign check passed." }
        )

        // When both ignore flags are set, the controller is not called, so showing this campaign
        // adds nothing to frequency counts.
        if(shouldIgnoreFrequencyCappingCount(inAppCampaign)) {
            sdkInstance.logger.log(
                message = {
                    "$tag isCampaignEligibleForDisplay(): ignoreGlobalFrequencyCapping and " +
                        "ignoreFrequencyCappingCount is true, will not update FC count for "
                }
            )
        }
        else {
            // Passes the merged per-stage counts from capping, for example allCampaigns 1 and
            // screenLoad 1, so the controller can record them against this campaign and trigger.
            InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .updateCampaignFCEvaluationState(
                    inAppCampaign.campaignMeta.campaignId,
                    frequencyCappingEvaluationStatus.frequencyData,
                    triggerType
                )
        }

        // Reaching this line means every check passed and, unless ignored, the frequency state was
        // handed to the controller.
        return EvaluationStatusCode.SUCCESS
    }

    /**
     * Returns a status object rather than a boolean. Stages run in order: all-campaigns, then the
     * trigger type, then tags (only for tagged campaigns). Each stage's failure is returned at
     * once unless ignoreGlobalFrequencyCapping is set. On success the stages' FrequencyData are
     * merged field by field, and a null stage result counts as 0. The sdkInstance parameter
     * shadows the class property; the only caller passes the same instance.
     */
    private fun hasReachedFrequencyCap(
        sdkInstance: SdkInstance,
        inAppCampaign: InAppCampaign,
        triggerType: CampaignTriggerType,
        currentFrequencyDataStats: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings
    ): FrequencyCappingEvaluationStatus {

        val campaignId = inAppCampaign.campaignMeta.campaignId

        sdkInstance.logger.log(
            message = { "$tag evaluateFrequencyCapping() for campaign: $campaignId, currentFrequencyDataStats: $currentFrequencyDataStats" }
        )
        sdkInstance.logger.log(
            message = { "$tag evaluateFrequencyCapping(): $frequencyCapSettings}" }
        )

        // This method runs only from evaluateFrequencyCapping, after that method has returned
        // early for the case where both flags are true. So this value is false here, and the
        // failure results below carry a count of 1.
        val shouldIgnoreFCCount = shouldIgnoreFrequencyCappingCount(inAppCampaign)

        // Checked first, so a device-wide cap failure is reported ahead of trigger and tag
        // failures.
        val allCampaignFrequencyCappingEvaluationStatus =
            evaluateAllCampaignsFrequencyCapping(
                currentFrequencyDataStats,
                frequencyCapSettings,
                shouldIgnoreFCCount
            )

        // When ignoreGlobalFrequencyCapping is set, a failed status is not returned, but its
        // frequencyData is still used in the merge below. A capped but ignoring campaign therefore
        // still contributes allCampaigns 1.
        if (inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalFrequencyCapping.not() &&
            allCampaignFrequencyCappingEvaluationStatus.evaluationStatusCode != EvaluationStatusCode.SUCCESS) {
            sdkInstance.logger.log(
                message = { "$tag evaluateFrequencyCapping(): $campaignId failed all-campaigns frequency capping." }
            )
            return allCampaignFrequencyCappingEvaluationStatus
        }

        // The trigger type chooses which counter is checked; for previews this stage always
        // succeeds.
        val triggerFcStatus =
            evaluateTriggerFrequencyCapping(
                triggerType,
                currentFrequencyDataStats,
                frequencyCapSettings,
                shouldIgnoreFCCount
            )

        // The same ignore rule as the all-campaigns stage.
        if (inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalFrequencyCapping.not() &&
            triggerFcStatus.evaluationStatusCode != EvaluationStatusCode.SUCCESS) {
            sdkInstance.logger.log(
                message = { "$tag evaluateFrequencyCapping(): $campaignId failed trigger capping for $triggerType" }
            )
            return triggerFcStatus
        }

        // Untagged campaigns skip tag capping, and the result carries no tag counts; allTags and
        // anyTags stay at FrequencyData's defaults.
        if (inAppCampaign.campaignMeta.tags.isEmpty()) {

            return FrequencyCappingEvaluationStatus(
            FrequencyData(
                allCampaignFrequencyCappingEvaluationStatus.frequencyData?.allCampaigns ?: 0,
                triggerFcStatus.frequencyData?.sessionStart ?: 0,
                triggerFcStatus.frequencyData?.screenLoad ?: 0,
                triggerFcStatus.frequencyData?.customEvent ?: 0,
               ),
            EvaluationStatusCode.SUCCESS
           )
        }


        // Tags are evaluated only after both the all-campaigns and trigger stages have passed or
        // been ignored.
        val tagsFcStatus = evaluateTagBasedFrequencyCapping(
            inAppCampaign,
            currentFrequencyDataStats,
            frequencyCapSettings,
            shouldIgnoreFCCount
        )
        // No ignore check is needed here, because evaluateTagBasedFrequencyCapping applies
        // ignoreGlobalFrequencyCapping itself and reports SUCCESS when the flag is set.
        if (tagsFcStatus.evaluationStatusCode != EvaluationStatusCode.SUCCESS) {
            sdkInstance.logger.log(
                message = { "$tag evaluateFrequencyCapping(): $campaignId failed tags frequency capping." }
            )
            return tagsFcStatus
        }

        // Each field comes from the stage that owns it. Example: if no any-tags rule matched the
        // campaign, that stage's frequencyData is null and anyTags becomes 0 here.
        return FrequencyCappingEvaluationStatus(
            FrequencyData(
                allCampaignFrequencyCappingEvaluationStatus.frequencyData?.allCampaigns ?: 0,
                triggerFcStatus.frequencyData?.sessionStart ?: 0,
                triggerFcStatus.frequencyData?.screenLoad ?: 0,
                triggerFcStatus.frequencyData?.customEvent ?: 0,
                tagsFcStatus.frequencyData?.allTags ?: 0,
                tagsFcStatus.frequencyData?.anyTags ?: 0
            ),
            EvaluationStatusCode.SUCCESS
        )
    }

    /**
     * The when covers every CampaignTriggerType, so adding a trigger type makes this expression
     * fail to compile until a branch is added.
     */
    private fun evaluateTriggerFrequencyCapping(
        triggerType: CampaignTriggerType,
        currentFrequencyDataStats: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ) = when (triggerType) {
        CampaignTriggerType.SESSION_START -> {
            evaluateSessionStartFrequencyCapping(
                currentFrequencyDataStats,
                frequencyCapSettings,
                shouldIgnoreFCCount
            )
        }
        CampaignTriggerType.SCREEN_LOAD -> {
            evaluateScreenLoadFrequencyCapping(
                currentFrequencyDataStats,
                frequencyCapSettings,
                shouldIgnoreFCCount
            )
        }
        CampaignTriggerType.CUSTOM_EVENT -> {
            evaluateCustomEventFrequencyCapping(
                currentFrequencyDataStats,
                frequencyCapSettings,
                shouldIgnoreFCCount
            )
        }
        // Previews are never capped by trigger, but the all-campaigns and tag stages in
        // hasReachedFrequencyCap still apply to them.
        CampaignTriggerType.SHOW_PREVIEW -> {
            //Always success for show preview
            FrequencyCappingEvaluationStatus(
                FrequencyData(),
                EvaluationStatusCode.SUCCESS
            )
        }
    }

    /**
     * Checks the device-wide rule. The current count is summed over the rule's unit and period
     * from the allCampaigns field of each bucket. Success reports allCampaigns 1, the increment
     * this display would add. Failure reports 1 too, unless the count is being ignored.
     */
    private fun evaluateAllCampaignsFrequencyCapping(
        deviceLevelFrequencyData: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ): FrequencyCappingEvaluationStatus = evaluateFrequencyLimit(
        triggerFrequencyCapRule = frequencyCapSettings.allCampaigns,
        currentCountProvider = {
            getFrequencyCount(
                deviceLevelFrequencyData,
                it,
                frequencyCapSettings.allCampaigns?.period
            ) { fd -> fd.allCampaigns }
        },
        onSuccessAction = {
            sdkInstance.logger.log(
                message = { "$tag evaluateAllCampaignsFrequencyCapping(): All Campaigns Frequency Capping check passed" }
            )

            FrequencyCappingEvaluationStatus(
                FrequencyData(allCampaigns = 1),
                EvaluationStatusCode.SUCCESS
            )
        },
        onFailure = {
            FrequencyCappingEvaluationStatus(
                FrequencyData(allCampaigns = if (shouldIgnoreFCCount) 0 else 1),
                EvaluationStatusCode.FREQUENCY_CAPPING_ALL_CAMPAIGNS_LIMIT_REACHED
            )
        }
    )

    /**
     * Screen-load form of the same pattern: the screenLoad rule and the screenLoad field of each
     * bucket, reporting screenLoad 1 on success.
     */
    private fun evaluateScreenLoadFrequencyCapping(
        deviceLevelFrequencyData: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ): FrequencyCappingEvaluationStatus = evaluateFrequencyLimit(
        triggerFrequencyCapRule = frequencyCapSettings.screenLoad,
        currentCountProvider = {
            getFrequencyCount(
                deviceLevelFrequencyData,
                it,
                frequencyCapSettings.screenLoad?.period
            ) { fd -> fd.screenLoad }
        },
        onSuccessAction = {
            sdkInstance.logger.log(
                message = { "$tag evaluateScreenLoadFrequencyCapping(): Screen Load Frequency Capping check passed" }
            )

            FrequencyCappingEvaluationStatus(
                FrequencyData(screenLoad = 1),
                EvaluationStatusCode.SUCCESS
            )
        },
        onFailure = {
            FrequencyCappingEvaluationStatus(
                FrequencyData(screenLoad = if (shouldIgnoreFCCount) 0 else 1),
                EvaluationStatusCode.FREQUENCY_CAPPING_SCREEN_LOAD_TRIGGER_LIMIT_REACHED
            )
        }
    )

    /**
     * Custom-event form of the same pattern: the customEvent rule and field, failing with the
     * custom-event limit code.
     */
    private fun evaluateCustomEventFrequencyCapping(
        deviceLevelFrequencyData: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ): FrequencyCappingEvaluationStatus = evaluateFrequencyLimit(
        triggerFrequencyCapRule = frequencyCapSettings.customEvent,
        currentCountProvider = {
            getFrequencyCount(
                deviceLevelFrequencyData,
                it,
                frequencyCapSettings.customEvent?.period
            ) { fd -> fd.customEvent }
        },
        onSuccessAction = {
            sdkInstance.logger.log(
                message = { "$tag evaluateCustomEventFrequencyCapping() : Custom Event Frequency Capping check passed" }
            )

            FrequencyCappingEvaluationStatus(
                FrequencyData(customEvent = 1),
                EvaluationStatusCode.SUCCESS
            )
        },
        onFailure = {
            FrequencyCappingEvaluationStatus(
                FrequencyData(customEvent = if (shouldIgnoreFCCount) 0 else 1),
                EvaluationStatusCode.FREQUENCY_CAPPING_CUSTOM_EVENT_TRIGGER_LIMIT_REACHED
            )
        }
    )

    /**
     * Session-start form of the same pattern: the sessionStart rule and field, failing with the
     * session-start limit code.
     */
    private fun evaluateSessionStartFrequencyCapping(
        deviceLevelFrequencyData: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ): FrequencyCappingEvaluationStatus = evaluateFrequencyLimit(
        triggerFrequencyCapRule = frequencyCapSettings.sessionStart,
        currentCountProvider = {
            getFrequencyCount(
                deviceLevelFrequencyData,
                it,
                frequencyCapSettings.sessionStart?.period
            ) { fd -> fd.sessionStart }
        },
        onSuccessAction = {
            sdkInstance.logger.log(
                message = { "$tag evaluateSessionStartFrequencyCapping() : Session Start Frequency Capping check passed" }
            )

            FrequencyCappingEvaluationStatus(
                FrequencyData(sessionStart = 1),
                EvaluationStatusCode.SUCCESS
            )
        },
        onFailure = {
            FrequencyCappingEvaluationStatus(
                FrequencyData(sessionStart = if (shouldIgnoreFCCount) 0 else 1),
                EvaluationStatusCode.FREQUENCY_CAPPING_SESSION_START_TRIGGER_LIMIT_REACHED
            )
        }
    )

    /**
     * Evaluates the any-tags rule, then the all-tags rule. Either failure is disregarded when
     * ignoreGlobalFrequencyCapping is set. If all-tags fails, the result keeps the any-tags count
     * but drops the all-tags count.
     */
    private fun evaluateTagBasedFrequencyCapping(
        inAppCampaign: InAppCampaign,
        currentFrequencyDataStats: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ): FrequencyCappingEvaluationStatus {

        // Runs first, so an any-tags failure is reported even if all-tags would also fail.
        val anyTagsFcStatus = evaluateAnyTagsFrequencyCapping(
            inAppCampaign,
            currentFrequencyDataStats,
            frequencyCapSettings,
            shouldIgnoreFCCount
        )

        // Returns the any-tags failure as it stands, without evaluating all-tags.
        if (inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalFrequencyCapping.not()
            && anyTagsFcStatus.evaluationStatusCode != EvaluationStatusCode.SUCCESS) {
            return anyTagsFcStatus
        }

        // Reached when any-tags passed, did not apply, or was ignored.
        val allTagsFcStatus = evaluateAllTagsFrequencyCapping(
            inAppCampaign,
            currentFrequencyDataStats,
            frequencyCapSettings,
            shouldIgnoreFCCount
        )

        // Example: any-tags passes with anyTags 1 and all-tags fails. The result is
        // FrequencyData(anyTags = 1) with the all-tags failure code. If all-tags had passed, it
        // would be allTags 1 and anyTags 1 with SUCCESS.
        return if (inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalFrequencyCapping.not()
            && allTagsFcStatus.evaluationStatusCode != EvaluationStatusCode.SUCCESS) {
             FrequencyCappingEvaluationStatus(
                FrequencyData(anyTags = anyTagsFcStatus.frequencyData?.anyTags ?: 0),
                allTagsFcStatus.evaluationStatusCode
            )
         } else {
             FrequencyCappingEvaluationStatus(
                FrequencyData(
                    allTags = allTagsFcStatus.frequencyData?.allTags ?: 0,
                    anyTags = anyTagsFcStatus.frequencyData?.anyTags ?: 0
                ),
                evaluationStatusCode = EvaluationStatusCode.SUCCESS
            )
        }
    }

    /**
     * Applies only when an any-tags rule exists and the campaign shares at least one tag with it.
     * Otherwise it reports SUCCESS with null frequencyData, which the callers turn into a count of
     * 0.
     */
    private fun evaluateAnyTagsFrequencyCapping(
        inAppCampaign: InAppCampaign,
        deviceLevelFrequencyData: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ): FrequencyCappingEvaluationStatus {

        // No any-tags rule is configured, so there is nothing to limit and nothing to count.
        val anyTagsFcSettings = frequencyCapSettings.anyTags
            ?: return FrequencyCappingEvaluationStatus(
                frequencyData = null,
                evaluationStatusCode = EvaluationStatusCode.SUCCESS
            )

        // Example: rule tags {x, y} and campaign tags {y, z} match on y. Campaign tags {z} do not
        // match.
        val hasAnyTags = inAppCampaign.campaignMeta.tags.any { anyTagsFcSettings.tags.contains(it) }

        if (hasAnyTags.not()) {
            return FrequencyCappingEvaluationStatus(
                frequencyData = null,
                evaluationStatusCode = EvaluationStatusCode.SUCCESS
            )
        }
        // frequencyCapSettings.anyTags is non-null here because of the elvis return above, so the
        // null-rule shortcut in evaluateFrequencyLimit is not taken.
        return evaluateFrequencyLimit(
            triggerFrequencyCapRule = frequencyCapSettings.anyTags,
            currentCountProvider = {
                getFrequencyCount(
                    deviceLevelFrequencyData,
                    it,
                    frequencyCapSettings.anyTags?.period
                ) { fd -> fd.anyTags }
            },
            onSuccessAction = {
                sdkInstance.logger.log(
                    message = { "$tag evaluateAnyTagsFrequencyCapping(): Any Tags Frequency Capping check passed" }
                )

                FrequencyCappingEvaluationStatus(
                    FrequencyData(anyTags = 1),
                    EvaluationStatusCode.SUCCESS
                )
            },
            onFailure = {
                FrequencyCappingEvaluationStatus(
                    FrequencyData(anyTags = if (shouldIgnoreFCCount) 0 else 1),
                    EvaluationStatusCode.FREQUENCY_CAPPING_ANY_TAGS_LIMIT_REACHED
                )
            }
        )
    }

    /**
     * Applies only when an all-tags rule exists and the campaign carries every one of its tags.
     * Otherwise it reports SUCCESS with null frequencyData.
     */
    private fun evaluateAllTagsFrequencyCapping(
        inAppCampaign: InAppCampaign,
        deviceLevelFrequencyData: Map<FrequencyDataStatsType, FrequencyData>,
        frequencyCapSettings: FrequencyCapSettings,
        shouldIgnoreFCCount: Boolean
    ): FrequencyCappingEvaluationStatus {

        // No all-tags rule is configured, so there is nothing to limit and nothing to count.
        val allTagsFcSettings = frequencyCapSettings.allTags
            ?: return FrequencyCappingEvaluationStatus(
                frequencyData = null,
                evaluationStatusCode = EvaluationStatusCode.SUCCESS
            )

        // Example: rule tags {x, y} with campaign tags {x, y, z} match; campaign tags {x} do not.
        // A rule with an empty tag set matches every campaign, since containsAll of an empty
        // collection is true.
        val hasAllTags = inAppCampaign.campaignMeta.tags.containsAll(allTagsFcSettings.tags)

        if (hasAllTags.not()) {
            return FrequencyCappingEvaluationStatus(
                frequencyData = null,
                evaluationStatusCode = EvaluationStatusCode.SUCCESS
            )
        }
        // The count is read from the allTags field of the buckets chosen by the rule's unit and
        // period.
        return evaluateFrequencyLimit(
            triggerFrequencyCapRule = frequencyCapSettings.allTags,
            currentCountProvider = {
                getFrequencyCount(
                    deviceLevelFrequencyData,
                    it,
                    frequencyCapSettings.allTags?.period
                ) { fd -> fd.allTags }
            },
            onSuccessAction = {
                sdkInstance.logger.log(
                    message = { "$tag evaluateAllTagsFrequencyCapping(): All Tags  Frequency Capping check passed" }
                )

                FrequencyCappingEvaluationStatus(
                   FrequencyData(allTags = 1),
                    EvaluationStatusCode.SUCCESS
               )
            },
            onFailure = {
                FrequencyCappingEvaluationStatus(
                    FrequencyData(allTags = if (shouldIgnoreFCCount) 0 else 1),
                    EvaluationStatusCode.FREQUENCY_CAPPING_ALL_TAGS_LIMIT_REACHED
                )
            }
        )
    }


    /**
     * If rule is null then assume the evaluation is a success
     */
    private fun evaluateFrequencyLimit(
        triggerFrequencyCapRule: BaseFrequencyCapRule?,
        currentCountProvider: (TimeUnit) -> Int,
        onSuccessAction: () -> FrequencyCappingEvaluationStatus,
        onFailure: () -> FrequencyCappingEvaluationStatus,
    ): FrequencyCappingEvaluationStatus {
        // The caller's onSuccessAction is not invoked, so a missing rule contributes an empty
        // FrequencyData rather than a count of 1.
        if (triggerFrequencyCapRule == null) return FrequencyCappingEvaluationStatus(
            FrequencyData(),
            EvaluationStatusCode.SUCCESS
        )
        // The rule's unit decides which buckets the provider reads; every TimeUnit is covered.
        val currentCount = when (triggerFrequencyCapRule.unit) {
            TimeUnit.HOUR -> currentCountProvider(TimeUnit.HOUR)
            TimeUnit.DAY -> currentCountProvider(TimeUnit.DAY)
            TimeUnit.SESSION -> currentCountProvider(TimeUnit.SESSION)

        }

        // Blocks once the count reaches max. Example: max 3 allows display at counts 0, 1 and 2
        // and fails at 3. A max of 0 always fails.
        return if (currentCount >= triggerFrequencyCapRule.max) {
            onFailure()
        } else {
            onSuccessAction()
        }
    }

    /**
     * Reads the stored count for one counter over the rule's window. The extractor picks the
     * counter field, and a missing bucket is read as an empty FrequencyData.
     */
    private fun getFrequencyCount(
        data: Map<FrequencyDataStatsType, FrequencyData>,
        timeUnit: TimeUnit,
        period: Int?,
        extractor: (FrequencyData) -> Int
    ): Int = when (timeUnit) {
        // An hourly rule reads only the LAST_HOUR bucket; the period is not used.
        TimeUnit.HOUR -> extractor(data[FrequencyDataStatsType.LAST_HOUR] ?: FrequencyData())
        // A daily rule adds up period buckets. Example: period 3 sums the buckets from
        // FrequencyDataStatsType.fromInt(0), fromInt(1) and fromInt(2). A null period reads one
        // bucket. A period of 0 or less gives an empty range, so the count is 0.
        TimeUnit.DAY -> {
            var accumulator = 0
            // The loop index starts at 1 and is shifted down by one, so the first bucket read is
            // fromInt(0).
            for (index in 1..(period ?: 1)) {
                accumulator += extractor(
                    data[FrequencyDataStatsType.fromInt(index - 1)] ?: FrequencyData()
                )
            }
            accumulator
        }

        // A session rule reads only the LAST_SESSION bucket.
        TimeUnit.SESSION -> extractor(data[FrequencyDataStatsType.LAST_SESSION] ?: FrequencyData())
    }

    /**
     * True only when the campaign sets both ignoreGlobalFrequencyCapping and
     * ignoreFrequencyCappingCount. That makes evaluateFrequencyCapping skip evaluation and
     * isCampaignEligibleForDisplay skip the controller update.
     */
    private fun shouldIgnoreFrequencyCappingCount(inAppCampaign: InAppCampaign): Boolean {
        // Both flags are required; ignoreFrequencyCappingCount alone has no effect here.
        val shouldIgnoreFcCount=
            inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalFrequencyCapping &&
                inAppCampaign.campaignMeta.deliveryControl.frequencyCapping.ignoreFrequencyCappingCount

        sdkInstance.logger.log(
            message = { "$tag shouldIgnoreFrequencyCappingCount(): shouldIgnoreFcCount: $shouldIgnoreFcCount" }
        )

        return shouldIgnoreFcCount
    }

    /**
     * Entry point for capping. It returns SUCCESS with an empty FrequencyData when no settings are
     * cached or when the count is ignored, and otherwise delegates to hasReachedFrequencyCap.
     */
    internal fun evaluateFrequencyCapping(
        inAppCampaign: InAppCampaign,
        triggerType: CampaignTriggerType,
        currentFrequencyDataStats: Map<FrequencyDataStatsType, FrequencyData>
    ): FrequencyCappingEvaluationStatus {

        // Default result, returned as it stands by both early exits below.
        var frequencyCappingEvaluationStatus = FrequencyCappingEvaluationStatus(
            FrequencyData(),
            EvaluationStatusCode.SUCCESS
        )
        // Without cached settings no capping applies, so the campaign passes this stage.
        val frequencyCapSettings =
            InAppInstanceProvider.getCacheForInstance(sdkInstance).frequencyCapSettings
                ?: return frequencyCappingEvaluationStatus

        // Checked after the settings lookup, so either early exit gives the same default status.
        if (shouldIgnoreFrequencyCappingCount(inAppCampaign)) return frequencyCappingEvaluationStatus

        sdkInstance.logger.log(message = {
            "$tag evaluateFrequencyCapping(): frequencyCapSettings: $frequencyCapSettings triggerType: $triggerType"
        })

        // Replaces the default with the staged result, which includes the merged counts used later
        // for the controller update.
        frequencyCappingEvaluationStatus =
            hasReachedFrequencyCap(
                sdkInstance,
                inAppCampaign,
                triggerType,
                currentFrequencyDataStats,
                frequencyCapSettings
            )
        return frequencyCappingEvaluationStatus
    }
}
