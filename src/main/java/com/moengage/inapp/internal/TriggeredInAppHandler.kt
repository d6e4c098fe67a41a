/*
 * Connects in-app campaigns to the shared trigger evaluator and acts on its verdicts.
 * Initialisation registers this handler as the in-app listener, and each meta sync pushes the
 * cached trigger campaigns to the evaluator; after that, performed events are forwarded to it.
 * Eligible campaigns come back through onCampaignEvaluationSuccess, which drops, logs or defers
 * them depending on module state, app foreground state and meta sync state. Deferred campaigns sit
 * in pendingCampaigns until processPendingCampaignsIfAny replays them. Failures report delivery
 * stats only when the secondary path expired.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.logger.log
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.repository.PayloadMapper
import com.moengage.trigger.evaluator.internal.TriggerEvaluatorInternalHelper
import com.moengage.trigger.evaluator.internal.models.CampaignEvaluationListener
import com.moengage.trigger.evaluator.internal.models.CampaignFailureReason
import com.moengage.trigger.evaluator.internal.models.CampaignModule
import com.moengage.trigger.evaluator.internal.models.TriggerCampaignData

internal class TriggeredInAppHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : CampaignEvaluationListener {

    /**
     * Guards onSdkInitialised so concurrent callers cannot both register the module with the
     * evaluator.
     */
    private val sdkInitialisationLock = Any()

    /**
     * The campaigns that need to be processed should be added to this map
     */
    private val pendingCampaigns = mutableMapOf<String, Event>()

    /**
     * Set only after both evaluator calls succeed, which lets onAppOpen retry initialisation after
     * a disabled module or a thrown error.
     */
    private var isSdkInitialisationProcessed = false

    internal val tag = "InApp_8.8.0_TriggeredInAppHandler"

    fun onSdkInitialised() {
        // The flag check and the registration run under one lock, so the evaluator sees at most
        // one successful registration per handler.
        synchronized(sdkInitialisationLock) {
            try {
                sdkInstance.logger.log { "$tag onSdkInitialised() : " }

                if (isSdkInitialisationProcessed) {
                    sdkInstance.logger.log { "$tag onSdkInitialised() : SDK initialisation already processed" }
                    return
                }

                // Returning here leaves the flag false, so a later call checks the module state
                // again instead of skipping forever.
                if (isModuleEnabled(context = context, sdkInstance = sdkInstance).not()) {
                    sdkInstance.logger.log { "$tag onSdkInitialised() : module not enabled" }
                    return
                }

                sdkInstance.logger.log { "$tag onSdkInitialised() : processing SDK initialisation" }

                // The listener is registered before the evaluator is told initialisation happened,
                // so any callback that initialisation produces already has a receiver.
                TriggerEvaluatorInternalHelper.addModuleForCampaignEvaluation(
                    sdkInstance = sdkInstance,
                    module = CampaignModule.IN_APP,
                    campaignEvaluationListener = this
                )
                TriggerEvaluatorInternalHelper.onSdkInitialised(
                    context = context,
                    sdkInstance = sdkInstance,
                    module = CampaignModule.IN_APP
                )
                isSdkInitialisationProcessed = true
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onSdkInitialised() : " }
            }
        }
    }

    fun onAppOpen() {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // Any initialisation that failed or was skipped is retried on each app open until it
        // succeeds.
        if (isSdkInitialisationProcessed.not()) {
            sdkInstance.logger.log { "$tag onAppOpen() : will try to process sdk initialisation" }
            onSdkInitialised()
        }
    }

    /**
     * This method is the entry point for processing In-App events. It then sends all the
     * events to the common trigger engine for further processing.
     *
     * @param event Not null event for which in-app should be processed if any.
     */
    fun showTriggeredInAppIfPossible(event: Event) {
        try {
            sdkInstance.logger.log { "$tag showTriggeredInAppIfPossible() : $event" }
            // Only forwards the event; showing happens later through the listener callbacks, not
            // in this call.
            TriggerEvaluatorInternalHelper.onEventPerformed(
                context = context,
                sdkInstance = sdkInstance,
                module = CampaignModule.IN_APP,
                event = event
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag showTriggeredInAppIfPossible() : " }
        }
    }

    fun onMetaSyncCompleted() {
        try {
            sdkInstance.logger.log { "$tag onMetaSyncCompleted() : " }
            // update campaign in the trigger engine
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            val triggerCampaignsData = mutableListOf<TriggerCampaignData>()
            // Campaigns without trigger metadata are skipped, so only trigger campaigns present in
            // the cache are sent to the evaluator.
            cache.triggerCampaigns.forEach { inAppCampaign ->
                val trigger = inAppCampaign.campaignMeta.trigger
                if (trigger == null) return@forEach

                triggerCampaignsData.add(
                    TriggerCampaignData(
                        campaignId = inAppCampaign.campaignMeta.campaignId,
                        trigger = trigger.triggerCondition,
                        expiryTime = inAppCampaign.campaignMeta.expiryTime * 1000
                    )
                )
            }
            // The full list is passed on every sync, including an empty one when no cached
            // campaign has a trigger.
            TriggerEvaluatorInternalHelper.updateCampaignsForEvaluation(
                context = context,
                sdkInstance = sdkInstance,
                module = CampaignModule.IN_APP,
                inAppCampaigns = triggerCampaignsData
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onMetaSyncCompleted() : " }
        }
    }

    fun processPendingCampaignsIfAny() {
        sdkInstance.logger.log { "$tag processPendingCampaignsIfAny() : " }
        try {
            // Replays deferred campaigns through the normal success path so the module, foreground
            // and meta sync checks apply again.
            if (pendingCampaigns.isNotEmpty()) {
                sdkInstance.logger.log { "$tag processPendingCampaignsIfAny() : will process all pending campaign" }
                onCampaignEvaluationSuccess(pendingCampaigns)
                // Cleared after the replay so the same campaigns are not dispatched a second time.
                pendingCampaigns.clear()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag processPendingCampaignsIfAny() : " }
        }
    }

    override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>) {
        try {
            sdkInstance.logger.log { "$tag onCampaignEvaluationSuccess() : $eligibleCampaigns" }

            // The checks run in a fixed order: a disabled module drops the batch silently, a
            // backgrounded app records a failure, and missing meta defers the batch.
            if (isModuleEnabled(context = context, sdkInstance = sdkInstance).not()) {
                sdkInstance.logger.log {
                    "$tag onCampaignEvaluationSuccess() : Module not enabled, not " +
                        "processing further"
                }
                return
            }

            if (MoEAppStateHelper.isAppBackground()) {
                sdkInstance.logger.log {
                    "$tag onCampaignEvaluationSuccess() : User not on app, logging failure."
                }
                // Campaign data comes from the cache or, failing that, from storage, so campaigns
                // that have left the cache can still be logged.
                InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
                    .logEvaluationStageFailures(
                        getTriggerCampaignsForCampaignIDs(eligibleCampaigns.keys),
                        EvaluationStatusCode.TRIGGERED_CONDITION_USER_NOT_ON_APP
                    )
                // Stats are written right away because the batch is abandoned here.
                InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).writeStatsToStorage(context)
                return
            }

            if (InAppInstanceProvider.getControllerForInstance(sdkInstance).isMetaSyncSuccessful().not()) {
                sdkInstance.logger.log {
                    "$tag onCampaignEvaluationSuccess() : InApp meta not synced, adding " +
                        "campaigns to pending list"
                }
                // Deferred until processPendingCampaignsIfAny is called; nothing in this handler
                // schedules that call.
                pendingCampaigns.putAll(eligibleCampaigns)
                return
            }

            // A linked map keeps the order produced by the lookup below, which the controller
            // receives unchanged.
            val inAppCampaignsWithEvent = linkedMapOf<InAppCampaign, Event>()

            // The order follows the cache list, not the evaluator's map. For example, if the cache
            // holds A, B, C and the eligible ids are C and A, the result is A then C. Ids missing
            // from the cache are dropped.
            getTriggerCampaignsForCampaignIdsInSortedOrder(eligibleCampaigns.keys).forEach { campaign ->
                eligibleCampaigns[campaign.campaignMeta.campaignId]?.let { event ->
                    inAppCampaignsWithEvent[campaign] = event
                }
            }

            // A push-to-in-app campaign of the batch is armed before the batch is shown.
            PushToInAppEventTriggerHandler(sdkInstance).handlePushToInAppCampaignBatch(inAppCampaignsWithEvent)
            // Called only after the push-to-in-app handler has processed the same map.
            InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .showTriggerInAppIfPossible(context, inAppCampaignsWithEvent)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onCampaignEvaluationSuccess() : " }
        }
    }

    override fun onCampaignEvaluationFailed(
        campaignFailureReason: CampaignFailureReason,
        campaignIds: Set<String>
    ) {
        sdkInstance.logger.log { "$tag onCampaignEvaluationFailed() : $campaignFailureReason, $campaignIds" }
        // The work runs on the SDK task handler, so the evaluator's calling thread does not wait
        // for stats lookup or the storage write.
        sdkInstance.taskHandler.submitRunnable {
            try {
                // Only an expired secondary path produces delivery stats; every other failure
                // reason is just logged.
                if (campaignFailureReason == CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED) {
                    InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).logEvaluationStageFailures(
                        getTriggerCampaignsForCampaignIDs(campaignIds),
                        EvaluationStatusCode.TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED
                    )
                    InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).writeStatsToStorage(context)
                } else {
                    sdkInstance.logger.log {
                        "$tag onCampaignEvaluationFailed() : stats logging " +
                            "not required"
                    }
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onCampaignEvaluationFailed() : " }
            }
        }
    }

    private fun getTriggerCampaignsForCampaignIdsInSortedOrder(campaignIds: Set<String>): List<InAppCampaign> {
        sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIdsInSortedOrder() : $campaignIds" }
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        // Filtering keeps the cache's own order; this function does no sorting of its own. Unlike
        // the ID lookup below, it never falls back to storage.
        return cache.triggerCampaigns.filter { campaign ->
            return@filter campaignIds.contains(campaign.campaignMeta.campaignId)
        }
    }

    private fun getTriggerCampaignsForCampaignIDs(campaignIds: Set<String>): List<InAppCampaign> {
        sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignIds" }
        val inAppCampaigns = mutableListOf<InAppCampaign>()

        val payloadMapper = PayloadMapper()

        // Results follow the iteration order of campaignIds, and each id triggers a fresh cache
        // scan, so the cost grows with ids times cached campaigns.
        campaignIds.forEach { campaignId ->
            var inAppCampaign: InAppCampaign? = null
            // The labelled return leaves run as soon as the first matching campaign is found and
            // skips the rest of the scan.
            run {
                InAppInstanceProvider.getCacheForInstance(sdkInstance).triggerCampaigns.forEach { campaign ->
                    if (campaign.campaignMeta.campaignId == campaignId) {
                        sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from cache" }
                        inAppCampaign = campaign
                        return@run
                    }
                }
            }

            if (inAppCampaign == null) {
                // we don't have this campaign in cache, let's try fetching it from storage
                sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignId not available in cache, trying to fetch from storage" }
                // Storage is consulted only on a cache miss, and the entity is mapped back to a
                // campaign so callers get one type from either source.
                val campaignEntity =
                    InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).getCampaignById(campaignId)
                if (campaignEntity != null) {
                    sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from storage" }
                    inAppCampaign = payloadMapper.campaignEntityToCampaign(campaignEntity)
                }
            }

            if (inAppCampaign == null) {
                sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignId not found" }
            }

            // Ids found in neither the cache nor storage are silently left out, so the list can be
            // shorter than campaignIds.
            if (inAppCampaign != null) {
                sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : adding $campaignId to list" }
                inAppCampaigns.add(inAppCampaign!!)
            }
        }

        return inAppCampaigns
    }

    fun deleteData() {
        try {
            sdkInstance.logger.log { "$tag deleteData() : " }
            // Clears only the evaluator's in-app data; pendingCampaigns and the initialisation
            // flag are left as they are.
            TriggerEvaluatorInternalHelper.deleteData(
                context = context,
                sdkInstance = sdkInstance,
                module = CampaignModule.IN_APP
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deleteData() : " }
        }
    }
}
