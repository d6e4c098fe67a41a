/*
 * Chooses which in-app campaign to present for each trigger (screen load, custom event, session
 * start, nudge position, preview or an elapsed delay) and sends it to view rendering, to a
 * self-handled callback or to the scheduler. Each public entry point runs the same pipeline: gate
 * with canShowInApp, let Evaluator pick from a cached campaign list, fetch the payload through the
 * repository (which also stores device-level frequency data), then schedule it if delayed, pass
 * self-handled payloads to onSelfHandledAvailable, or have the controller's viewHandler build and
 * show it. Scheduled campaigns come back through showDelayInApp, which checks eligibility again
 * and clears the scheduled entry. Nudges reserve their position and campaign id under a shared
 * lock so that concurrent calls cannot claim the same slot. Every entry point catches Throwable
 * and only logs it, so no failure reaches the caller.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.content.Context
import android.view.View
import com.moengage.analytics.internal.events.transformEventAttributesForEvaluationPackage
import com.moengage.core.LogLevel
import com.moengage.core.internal.data.getUserIdentifiers
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import com.moengage.core.internal.utils.currentISOTime
import com.moengage.core.internal.utils.currentMillis
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.CampaignsPayload
import com.moengage.inapp.internal.model.SelfHandledCampaignPayload
import com.moengage.inapp.internal.model.TriggerRequestMeta
import com.moengage.inapp.internal.model.enums.CampaignTriggerType
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData
import com.moengage.inapp.internal.repository.InAppCache
import com.moengage.inapp.internal.testinapp.TestInAppEventHelper
import com.moengage.inapp.listeners.SelfHandledAvailableListener
import com.moengage.inapp.model.enums.InAppPosition
import kotlinx.serialization.json.JsonObject

/**
 * The class has the responsibility to build View from various sources like payload.
 */
internal class ViewBuilder(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {

    /**
     * Prefix for every log line written by this class.
     */
    private val tag = "${MODULE_TAG}ViewBuilder"

    /**
     * Controller for this SDK instance; its viewHandler builds and shows the views for the
     * non-delayed paths.
     */
    private val controller = InAppInstanceProvider.getControllerForInstance(sdkInstance)

    /**
     * Repository for this instance: it supplies the global state used in evaluation, the
     * module-enabled flag and the single and batched payload fetches.
     */
    private val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    /**
     * Shows at most one screen-load campaign from the cache's general list. Every rejection only
     * logs and returns, so the caller gets no signal.
     */
    fun showGeneralInApp() {
        try {
            sdkInstance.logger.log { "$tag showGeneralInApp() : Will try to show general inapp" }
            // The gate runs first, so no evaluation or payload fetch happens when showing is not
            // allowed.
            if (!canShowInApp(context, sdkInstance)) return
            logCurrentInAppState(context, sdkInstance)
            val suitableCampaign = InAppInstanceProvider.getCacheForInstance(sdkInstance)
                .generalCampaign
                .getSuitableInApp(CampaignTriggerType.SCREEN_LOAD)

            if (suitableCampaign == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag showGeneralInApp() : No suitable campaign found" }
                return
            }
            sdkInstance.logger.log { "$tag showGeneralInApp() : Suitable InApp $suitableCampaign" }

            // The payload is fetched only after one campaign is chosen, so each call makes at most
            // one fetch.
            val campaignPayload: CampaignPayload? = suitableCampaign.payload()

            if (campaignPayload == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag showGeneralInApp() : Campaign payload empty" }
                return
            }

            // The delay check comes after the payload fetch, so the scheduled job gets a ready
            // payload. No self-handled callback is passed because this path only renders views.
            if (suitableCampaign.isDelayedInApp()) {
                sdkInstance.logger.log { "$tag showGeneralInApp() : Delayed campaign, scheduling campaign" }
                InAppInstanceProvider.getControllerForInstance(sdkInstance).scheduleInApp(
                    context = context,
                    campaign = suitableCampaign,
                    campaignPayload = campaignPayload,
                    selfHandledCallback = null,
                    triggerType = CampaignTriggerType.SCREEN_LOAD,
                )
                return
            }

            controller.viewHandler.buildAndShowInApp(
                context,
                suitableCampaign,
                campaignPayload,
                CampaignTriggerType.SCREEN_LOAD,
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag showGeneralInApp() : " }
        }
    }

    /**
     * On the normal paths the callback always gets an answer: an error when the gate fails or the
     * payload fetch fails, a null payload and campaign when nothing is eligible, and the payload
     * otherwise. A Throwable caught at the end is only logged.
     */
    fun getSelfHandledInApp(callback: SelfHandledCallback) {
        try {
            sdkInstance.logger.log { "$tag getSelfHandledInApp() : Will try to get self handled inapp" }
            if (!canShowInApp(context, sdkInstance)) {
                notifySelfHandledCampaignError(
                    sdkInstance, callback, Throwable("Module disabled/Meta Sync failed")
                )
                return
            }
            logCurrentInAppState(context, sdkInstance)

            // The test event is tracked only after the gate passes and before evaluation. It
            // records the instance's current trigger state.
            TestInAppEventHelper.trackTestInAppEvent(
                sdkInstance,
                TestInAppEventTrackingData(
                    eventName = EVENT_NAME_SHOW_SELF_HANDLED_TRIGGERED,
                    currentState = getCurrentState(sdkInstance),
                )
            )

            // Fetch a suitable campaign from the self handled campaigns
            val suitableCampaign = InAppInstanceProvider.getCacheForInstance(sdkInstance)
                .selfHandledCampaign
                .getSuitableInApp(CampaignTriggerType.SCREEN_LOAD)

            // An empty result is not treated as an error. The callback receives null for both the
            // payload and the campaign.
            if (suitableCampaign == null) {
                onSelfHandledAvailable(sdkInstance, null, null, callback)
                return
            }
            sdkInstance.logger.log { "$tag getSelfHandledInApp() : Suitable InApp: $suitableCampaign" }

            val campaignPayload: CampaignPayload? = suitableCampaign.payload()
            // The error includes the chosen campaign's id, which tells this case apart from the
            // gate failure above.
            if (campaignPayload == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag getSelfHandledInApp() : Payload null" }
                notifySelfHandledCampaignError(
                    sdkInstance, callback, Throwable(
                        "Campaign payload call failed for campaign: " +
                                suitableCampaign.campaignMeta.campaignId
                    )
                )
                return
            }

            // The callback goes to the scheduler so that showDelayInApp can answer it once the
            // delay ends.
            if (suitableCampaign.isDelayedInApp()) {
                sdkInstance.logger.log { "$tag getSelfHandledInApp() : Delayed campaign, scheduling campaign" }
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .scheduleInApp(
                        context,
                        suitableCampaign,
                        campaignPayload,
                        callback,
                        CampaignTriggerType.SCREEN_LOAD
                    )
                return
            }

            // The safe cast yields null when the fetched payload is not a
            // SelfHandledCampaignPayload. The callback then receives a null payload together with
            // the chosen campaign, and no ClassCastException is thrown.
            onSelfHandledAvailable(
                sdkInstance,
                campaignPayload as? SelfHandledCampaignPayload,
                suitableCampaign,
                callback
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getSelfHandledInApp() : " }
        }
    }

    /**
     * The map keys are the candidate campaigns. Each value is the event that made its key
     * eligible, and that event is used for the payload request.
     */
    fun showTriggeredInApp(eligibleTriggeredCampaigns: Map<InAppCampaign, Event>) {
        // The campaign passed on to be shown; an armed push-to-in-app among the others is released.
        var passedOn: String? = null
        try {
            sdkInstance.logger.log { "$tag showTriggeredInApp() : campaign ids: $eligibleTriggeredCampaigns" }
            if (!canShowInApp(context, sdkInstance)) {
                sdkInstance.logger.log { "$tag showTriggeredInApp() : Can't show InApp" }
                return
            }
            // Only the keys go to the evaluator, with the CUSTOM_EVENT trigger. The matching event
            // is looked up afterwards using the campaign the evaluator returns.
            logCurrentInAppState(context, sdkInstance)
            // Fetch a suitable campaign from the Triggered In-App campaigns
            val suitableCampaign =
                eligibleTriggeredCampaigns.keys.toList().getSuitableInApp(CampaignTriggerType.CUSTOM_EVENT)

            if (suitableCampaign == null) {
                sdkInstance.logger.log { "$tag showTriggeredInApp() : No suitable campaign found." }
                return
            }
            sdkInstance.logger.log {
                "$tag showTriggeredInApp() : suitable campaign: $suitableCampaign, will fetch payload"
            }

            // get event from the map
            val event = eligibleTriggeredCampaigns[suitableCampaign]
            // The map's values are non-null, so a null here means the returned campaign is not a
            // key of the map.
            if (event == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag showTriggeredInApp() : Event can't be null for triggered InApp." }
                return
            }

            // Name, transformed attributes and the current ISO time of the triggering event go
            // with the payload request, so the payload can depend on that event.
            val triggerRequestMeta = TriggerRequestMeta(
                event.name,
                event.attributes.transformEventAttributesForEvaluationPackage(), currentISOTime()
            )

            val campaignPayload: CampaignPayload? = suitableCampaign.payload(triggerRequestMeta)
            if (campaignPayload == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag showTriggeredInApp() : Campaign payload is null" }
                return
            }
            passedOn = suitableCampaign.campaignMeta.campaignId

            // A callback exists only when a self-handled listener is registered in the cache.
            // Otherwise null is passed on to the scheduler or to onSelfHandledAvailable.
            val selfHandledCallback: SelfHandledCallback? = getInAppCache(sdkInstance)
                .selfHandledListener?.let { listener ->
                    SelfHandledCallback.Listener(listener)
                }

            // Delayed campaigns are scheduled with the CUSTOM_EVENT trigger type, so
            // showDelayInApp later checks eligibility under that same trigger.
            if (suitableCampaign.isDelayedInApp()) {
                sdkInstance.logger.log {
                    "$tag showTriggeredInApp() : Delayed campaign, scheduling campaign"
                }
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .scheduleInApp(
                        context = context,
                        campaign = suitableCampaign,
                        campaignPayload = campaignPayload,
                        selfHandledCallback = selfHandledCallback,
                        triggerType = CampaignTriggerType.CUSTOM_EVENT
                    )
                return
            }

            // Unlike getSelfHandledInApp, this path uses a hard cast. A payload whose templateType
            // is SELF_HANDLED but whose class differs throws here, and the catch below logs it.
            if(campaignPayload.templateType == IN_APP_TEMPLATE_TYPE_SELF_HANDLED) {
                sdkInstance.logger.log {
                    "$tag showTriggeredInApp() : Self handled campaign, will try to notify listener"
                }
                onSelfHandledAvailable(
                    sdkInstance = sdkInstance,
                    payload = campaignPayload as SelfHandledCampaignPayload,
                    campaign = suitableCampaign,
                    selfHandledCallback = selfHandledCallback
                )
                return
            }
            sdkInstance.logger.log { "$tag showTriggeredInApp() : Will build in-app." }
            // An incoming push-to-in-app first dismisses the visible in-apps it conflicts with.
            PushToInAppEventTriggerHandler(sdkInstance).getCampaignsToDismissForIncoming(context, suitableCampaign)
                .forEach { controller.viewHandler.dismissInApp(context, it) }
            // Any template other than SELF_HANDLED is rendered immediately as a view.
            controller.viewHandler.buildAndShowInApp(
                context,
                suitableCampaign,
                campaignPayload,
                CampaignTriggerType.CUSTOM_EVENT
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag showTriggeredInApp() : " }
        } finally {
            eligibleTriggeredCampaigns.keys.map { it.campaignMeta.campaignId }.filter { it != passedOn }
                .forEach { PushToInAppEventTriggerHandler(sdkInstance).releaseActivePushToInAppIfMatches(it) }
        }
    }

    /**
     * This method is responsible for displaying an In-App campaign preview.
     * It fetches the campaign payload, builds the View,
     * and then finally adds it to the current activity's View hierarchy.
     * For a Self Handled campaign the payload is passed to the registered self handled listener.
     */
    fun showInAppPreview(campaign: InAppCampaign) {
        // Preview skips canShowInApp and the evaluator and uses the given campaign directly, so
        // eligibility rules do not apply.
        try {
            sdkInstance.logger.log { "$tag showInAppPreview() : $campaign" }

            // A failed fetch ends the preview without logging beyond the entry line.
            val payload: CampaignPayload = campaign.payload() ?: return
            // A self-handled preview is dropped silently when no listener is registered. Otherwise
            // the listener is wrapped in a callback just as on the other paths.
            if (payload.templateType == IN_APP_TEMPLATE_TYPE_SELF_HANDLED) {
                val selfHandledListener: SelfHandledAvailableListener =
                    InAppInstanceProvider.getCacheForInstance(sdkInstance).selfHandledListener ?: return
                onSelfHandledAvailable(
                    sdkInstance = sdkInstance,
                    payload = payload as SelfHandledCampaignPayload,
                    campaign = campaign,
                    selfHandledCallback = SelfHandledCallback.Listener(selfHandledListener),
                )
                return
            }

            // An activity is needed only for rendered templates, because the view is attached to
            // its hierarchy.
            val currentActivity: Activity = InAppModuleManager.activity ?: return

            // Building and attaching are two separate calls here instead of buildAndShowInApp. A
            // null view ends the preview silently.
            val view: View = controller.viewHandler.buildInApp(payload, getViewCreationMeta(context)) ?: return
            controller.viewHandler.addInAppToViewHierarchy(currentActivity, view, payload)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag showInAppPreview() : " }
        }
    }

    /**
     * This method is responsible for picking a suitable campaign from the given list of active campaigns
     * using the evaluation engine.
     */
    private fun List<InAppCampaign>.getSuitableInApp(triggerType: CampaignTriggerType): InAppCampaign? {
        // An empty list returns null before the evaluator is created. Otherwise a new Evaluator
        // picks one campaign using the repository's global state, the cache's inAppContext, the
        // context and the trigger type.
        if (this.isEmpty()) {
            sdkInstance.logger.log { "$tag getSuitableInApp() : Not active campaigns passed, no suitable campaign." }
            return null
        }
        // Campaigns that conflict with an armed push-to-in-app wait until it is dismissed or not shown.
        val pushToInAppHandler = PushToInAppEventTriggerHandler(sdkInstance)
        return Evaluator(sdkInstance).getEligibleCampaignFromList(
            this.filter { pushToInAppHandler.getBlockingPushToInApp(it) == null },
            repository.getGlobalState(),
            InAppInstanceProvider.getCacheForInstance(sdkInstance).inAppContext,
            context,
            triggerType
        )
    }

    /** This method is responsible for fetching the campaign payload.
     * Campaign payload is used for building the complete campaign i.e. Views and Actions
     */
    private fun InAppCampaign.payload(triggerMeta: TriggerRequestMeta? = null) =
        repository.fetchCampaignPayload(
            campaign = this,
            contextClassName = InAppModuleManager.currentActivityName ?: "",
            inAppContexts = InAppInstanceProvider.getCacheForInstance(sdkInstance).inAppContext,
            deviceType = CoreUtils.getDeviceType(context),
            triggerMeta = triggerMeta,
            userIdentifiers = getDefaultJsonSerializer().encodeToJsonElement(
                UserIdentifiers.serializer(),
                context.getUserIdentifiers(sdkInstance)
            ) as JsonObject,
            context = context
        )?.also { campaignPayload ->
            campaignPayload.payload?.let { payloadJson ->
                storeDeviceLevelFrequencyDataOnPayloadFetch(
                    context,
                    sdkInstance,
                    payloadJson.toJsonObject(),
                    currentMillis()
                )
            }
        }.also {
            // This also runs when the fetch returns null, so failures are logged as null. Before
            // it, frequency data is stored only when the fetched payload carries raw payload JSON,
            // stamped with currentMillis(). The user identifiers are encoded with the default
            // serializer and cast to JsonObject, and the activity name falls back to an empty
            // string when none is known.
            sdkInstance.logger.log { "$tag getPayloadForCampaign() : Campaign Payload: $it" }
        }

    /**
     * Runs when a scheduled campaign's delay ends. The module flag and eligibility are checked
     * again here because state may have changed during the delay.
     */
    fun showDelayInApp(
        campaign: InAppCampaign,
        payload: CampaignPayload,
        callback: SelfHandledCallback?,
        triggerType: CampaignTriggerType,
    ) {
        // Whether the campaign is passed on to be shown; an armed push-to-in-app that is not is released.
        var passedOn = false
        try {
            sdkInstance.logger.log { "showDelayInApp(): Executing for campaignId:${payload.campaignId}" }
            // Only the module-enabled flag is checked here, not the full canShowInApp gate the
            // entry points use.
            if (!InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).isModuleEnabled()) {
                sdkInstance.logger.log { "showDelayInApp(): Module disabled. Cannot show campaign: ${payload.campaignId}." }
                return
            }
            // The trigger type saved when the campaign was scheduled is used for the check. A
            // campaign that fails the check is dropped without a log line here.
            if (isCampaignEligibleForDisplay(context, sdkInstance, campaign, payload, triggerType)) {
                passedOn = true
                // The callback is null for campaigns scheduled from the general and nudge paths,
                // and also when no listener was registered at scheduling time.
                if(payload.templateType == IN_APP_TEMPLATE_TYPE_SELF_HANDLED){
                    onSelfHandledAvailable(
                        sdkInstance = sdkInstance,
                        payload = payload as SelfHandledCampaignPayload,
                        campaign = campaign,
                        selfHandledCallback = callback
                    )
                    return
                }
                InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
                    .buildAndShowInApp(context, campaign, payload, triggerType)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "showDelayInApp(): Executing for campaignId: ${payload.campaignId}" }
        } finally {
            // The finally block removes the campaign id from scheduledCampaigns on every exit:
            // shown, ineligible, module disabled or thrown. The entry therefore never outlives
            // this run.
            if (!passedOn) PushToInAppEventTriggerHandler(sdkInstance).releaseActivePushToInAppIfMatches(payload.campaignId)
            sdkInstance.logger.log { "showDelayInApp(): Remove campaignId:${payload.campaignId} from cache" }
            InAppInstanceProvider.getCacheForInstance(sdkInstance).scheduledCampaigns.remove(payload.campaignId)
        }
    }

    /**
     * This method shows Non Intrusive Nudge campaign for given position
     *
     * @param inAppPosition position of the Nudge campaign to show
     * for position InAppPosition.ANY all the non intrusive nudges campaigns are taken
     */
    fun showNudgeInApp(inAppPosition: InAppPosition) {
        // These are declared outside the try so the catch block can release a reservation made
        // inside the lock.
        var lastNudgePositionVisiting: InAppPosition? = null
        var lastCampaignIdVisiting: String? = null
        try {
            sdkInstance.logger.log { "$tag showNudgeInApp() : " }

            if (!canShowInApp(context, sdkInstance)) {
                return
            }
            logCurrentInAppState(context, sdkInstance)
            // A specific position reads one list from the nonIntrusiveNudgeCampaigns map. ANY
            // joins the non-empty lists of all positions in the map's iteration order.
            val inAppCache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            // get nudges from cache as per passed position. for position InAppPosition.ANY fetch all
            val nudgeFromCache: List<InAppCampaign>? = if (inAppPosition != InAppPosition.ANY) {
                inAppCache.nonIntrusiveNudgeCampaigns[inAppPosition]
            } else {
                inAppCache.nonIntrusiveNudgeCampaigns.filterValues { it.isNotEmpty() }.flatMap { it.value }
            }
            // Both a missing key and an empty list end the call here.
            val campaignList = if (nudgeFromCache.isNullOrEmpty()) {
                sdkInstance.logger.log { "$tag showNudgeInApp() : No Non-intrusive nudges to process" }
                return
            } else {
                nudgeFromCache
            }
            val activityName = InAppModuleManager.getNotNullCurrentActivityName()

            val suitableCampaign: InAppCampaign
            // Filtering, evaluation and reservation happen under one shared lock. Two concurrent
            // calls therefore cannot both see a position as free and claim it.
            synchronized(InAppModuleManager.showNudgeLock) {
                sdkInstance.logger.log { "$tag showNudgeInApp() : filtering nudges start" }
                // filterNudges drops campaigns without a position, campaigns whose position is
                // visible or being processed on this activity, and campaigns already visible on
                // it.
                val filteredCampaignList = campaignList.filter { campaign ->
                    filterNudges(campaign, inAppCache, activityName)
                }

                if (filteredCampaignList.isEmpty()) {
                    sdkInstance.logger.log { "$tag showNudgeInApp() : filteredCampaignList is empty, cannot process further." }
                    return
                }

                // Fetch a suitable campaign from the filtered campaigns passed.
                suitableCampaign = filteredCampaignList.getSuitableInApp(CampaignTriggerType.SCREEN_LOAD) ?: return

                // This return leaves the lock before any reservation is made. filterNudges has
                // already excluded campaigns with a null position.
                lastNudgePositionVisiting = suitableCampaign.campaignMeta.position ?: return
                lastCampaignIdVisiting = suitableCampaign.campaignMeta.campaignId
                // Both the campaign id and the position for this activity are marked as
                // processing. Later calls then skip them until they are released.
                inAppCache.addProcessingNonIntrusiveNudge(suitableCampaign.campaignMeta.campaignId)
                InAppModuleManager.addProcessingNudgePosition(
                    suitableCampaign.campaignMeta.position,
                    activityName
                )
                sdkInstance.logger.log { "$tag showNudgeInApp() : filtering nudges end" }
            }

            sdkInstance.logger.log { "$tag showNudgeInApp() : Suitable InApp $suitableCampaign" }

            // The payload is fetched outside the lock, so the network call does not block other
            // nudge requests.
            val payload: CampaignPayload? = suitableCampaign.payload()
            if (payload == null) {
                // A failed fetch releases the campaign id and position reservations before returning.
                removeProcessingNudgeFromCache(sdkInstance, lastNudgePositionVisiting!!, suitableCampaign.campaignMeta.campaignId)
                return
            }
            // Pending nudge display requests are processed after a payload is obtained and before
            // scheduling or showing.
            InAppInstanceProvider.getControllerForInstance(sdkInstance).processPendingNudgeDisplayRequest(context)
            if (suitableCampaign.isDelayedInApp()) {
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .scheduleInApp(
                        context,
                        suitableCampaign,
                        payload,
                        null,
                        CampaignTriggerType.SCREEN_LOAD
                    )
                return
            }
            controller.viewHandler.buildAndShowInApp(context, suitableCampaign, payload, CampaignTriggerType.SCREEN_LOAD)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag showNudgeInApp() : " }

            // Remove this position from cache as the processing has failed
            if (lastCampaignIdVisiting != null && lastNudgePositionVisiting != null) {
                removeProcessingNudgeFromCache(
                    sdkInstance,
                    lastNudgePositionVisiting!!,
                    lastCampaignIdVisiting!!
                )
            }
        }
    }

    /**
     * This method checks the conditions for showing
     * non Intrusive Nudge Campaign
     *
     * @param campaign nudge campaign to be processed
     * @param inAppCache instance of [InAppCache]
     * @param activityName current Visible activity
     *
     * will return true if the nudge satisfies below conditions
     *
     * 1. No nudge is visible at the campaign's position
     * 2. No nudge is being processed at the campaign's position
     * 3. The same campaign is not visible on the current activity
     */
    private fun filterNudges(
        campaign: InAppCampaign,
        inAppCache: InAppCache,
        activityName: String,
    ): Boolean {
        // For example, a campaign at a free position, not processing and not visible on the
        // current activity passes. The same campaign on an activity where it is already shown
        // fails.
        sdkInstance.logger.log { "$tag filterNudges() :  ${campaign.campaignMeta.campaignId}: position: ${campaign.campaignMeta.position} " }
        if (campaign.campaignMeta.position == null) {
            sdkInstance.logger.log { "$tag filterNudges() : ${campaign.campaignMeta.campaignId}, mandatory parameter position is missing" }
            return false
        }

        val isNudgePositionVisible = InAppModuleManager.isNudgePositionVisible(
            campaign.campaignMeta.position, activityName
        )
        val isNudgePositionProcessing =
            InAppModuleManager.isNudgePositionProcessing(campaign.campaignMeta.position, activityName)

        val isCampaignVisible = isCampaignVisible(inAppCache, activityName, campaign.campaignMeta.campaignId)
        // isCampaignProcessing only appears in the log. Eligibility rests on the other three
        // checks.
        val isCampaignProcessing = isCampaignProcessing(inAppCache, campaign.campaignMeta.campaignId)
        val isEligibleToShowCampaign = !isNudgePositionVisible && !isNudgePositionProcessing && !isCampaignVisible

        sdkInstance.logger.log {
            "$tag showNudgeInApp() :  ${campaign.campaignMeta.campaignId} " +
                    "isNudgePositionVisible: $isNudgePositionVisible " +
                    "isNudgePositionProcessing: $isNudgePositionProcessing " +
                    "isCampaignVisible: $isCampaignVisible, isCampaignProcessing: $isCampaignProcessing " +
                    " is eligible? $isEligibleToShowCampaign"
        }
        return isEligibleToShowCampaign
    }

    /**
     * Multi-campaign form of getSelfHandledInApp. All eligible self-handled campaigns are
     * evaluated, and their payloads come from one batched fetch.
     */
    fun getSelfHandledInApps(callback: SelfHandledCampaignsCallback) {
        try {
            sdkInstance.logger.log { "$tag getSelfHandledInApps() : Will try to get self handled inapp" }
            if (!canShowInApp(context, sdkInstance)) {
                notifySelfHandledCampaignsError(
                    sdkInstance, callback, Throwable("Module disabled/Meta Sync failed")
                )
                return
            }
            logCurrentInAppState(context, sdkInstance)

            // This is tracked under a separate event name so that single and multiple self-handled
            // requests can be told apart.
            TestInAppEventHelper.trackTestInAppEvent(
                sdkInstance,
                TestInAppEventTrackingData(
                    eventName = EVENT_NAME_SHOW_MULTIPLE_SELF_HANDLED_TRIGGERED,
                    currentState = getCurrentState(sdkInstance),
                )
            )

            // Fetch suitable campaigns from the self handled campaigns
            val suitableCampaigns =
                InAppInstanceProvider.getCacheForInstance(sdkInstance).selfHandledCampaign.getSuitableInApps()
            // When nothing is eligible, the callback gets an empty list and null campaigns, and no
            // fetch is made.
            if (suitableCampaigns.isEmpty()) {
                onSelfHandledCampaignsAvailable(sdkInstance, emptyList(), null, callback)
                return
            }
            sdkInstance.logger.log { "$tag getSelfHandledInApps() : Suitable InApp: $suitableCampaigns" }

            // One request covers every suitable campaign. There is no delay handling here, so
            // delayed campaigns are not scheduled on this path.
            val campaignsPayload: CampaignsPayload? = suitableCampaigns.payload()
            if (campaignsPayload == null) {
                notifySelfHandledCampaignsError(
                    sdkInstance, callback, Throwable("Campaigns payload call failed for campaigns")
                )
            } else {
                // The callback receives the batch's campaigns together with the suitable list that
                // was evaluated.
                onSelfHandledCampaignsAvailable(sdkInstance, campaignsPayload.campaigns, suitableCampaigns, callback)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getSelfHandledInApps() : " }
        }
    }

    /**
     * This method is responsible for filtering suitable campaigns from the given list of active campaigns.
     * Suitable campaigns are those in the active campaign list for which campaign conditions pass for MoEngage's evaluation engine.
     */
    private fun List<InAppCampaign>.getSuitableInApps(): List<InAppCampaign> {
        // An empty input returns an empty list without creating an Evaluator. Evaluation here
        // takes no trigger type, unlike getSuitableInApp.
        if (this.isEmpty()) {
            sdkInstance.logger.log { "$tag getSuitableInApps() : Not active campaigns passed, no suitable campaign." }
            return emptyList()
        }
        return Evaluator(sdkInstance).getAllEligibleCampaignsFromList(
            this,
            repository.getGlobalState(),
            InAppInstanceProvider.getCacheForInstance(sdkInstance).inAppContext,
            context
        )
    }

    /** This method is responsible for fetching the campaigns payload.
     */
    private fun List<InAppCampaign>.payload() =
        repository.fetchCampaignsPayload(
            campaigns = this,
            contextClassName = InAppModuleManager.currentActivityName ?: "",
            inAppContexts = InAppInstanceProvider.getCacheForInstance(sdkInstance).inAppContext,
            deviceType = CoreUtils.getDeviceType(context),
            userIdentifiers = getDefaultJsonSerializer().encodeToJsonElement(
                UserIdentifiers.serializer(),
                context.getUserIdentifiers(sdkInstance)
            ) as JsonObject,
            context = context
        )?.also {
            // Frequency data for the batch comes from the response's frequencyData field and is
            // stored only when that field is present.
            it.frequencyData?.let { frequency ->
                storeDeviceLevelFrequencyDataOnPayloadFetch(
                    context,
                    sdkInstance,
                    frequency,
                    currentMillis()
                )
            }
        }.also {
            // This also runs on null, so a failed batch fetch is logged as null.
            sdkInstance.logger.log { "$tag getPayloadForCampaigns() : Campaign Payload: $it" }
        }

    /**
     * This method is responsible for displaying an In-App campaign via session change trigger.
     * It fetches the campaign payload, builds the View,
     * and then finally adds it to the host activity's View hierarchy.
     */
    fun showSessionChangeInApp() {
        // This follows the same order as showTriggeredInApp, but the candidates come from
        // sessionTriggeredCampaigns and are evaluated with the SESSION_START trigger.
        try {
            sdkInstance.logger.log { "$tag showSessionChangeInApp() : Will try to show session change inapp" }
            if (!canShowInApp(context, sdkInstance)) return
            logCurrentInAppState(context, sdkInstance)
            val suitableCampaign = InAppInstanceProvider.getCacheForInstance(sdkInstance)
                .sessionTriggeredCampaigns
                .getSuitableInApp(CampaignTriggerType.SESSION_START)

            if (suitableCampaign == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag showSessionChangeInApp() : No suitable campaign found" }
                return
            }
            sdkInstance.logger.log { "$tag showSessionChangeInApp() : Suitable InApp $suitableCampaign" }

            // No trigger metadata is sent, unlike the custom-event path.
            val campaignPayload: CampaignPayload? = suitableCampaign.payload()

            if (campaignPayload == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag showSessionChangeInApp() : Campaign payload empty" }
                return
            }

            // A callback is built only when a listener is registered. It is passed to the
            // scheduler so a delayed self-handled campaign can still reach the listener.
            val selfHandledCallback: SelfHandledCallback? = getInAppCache(sdkInstance)
                .selfHandledListener?.let { listener ->
                    SelfHandledCallback.Listener(listener)
                }

            // Delayed campaigns are scheduled before the template check, so a self-handled
            // campaign is routed to the listener later, in showDelayInApp.
            if (suitableCampaign.isDelayedInApp()) {
                sdkInstance.logger.log { "$tag showSessionChangeInApp() : Delayed campaign, scheduling campaign" }
                InAppInstanceProvider.getControllerForInstance(sdkInstance).scheduleInApp(
                    context = context,
                    campaign = suitableCampaign,
                    campaignPayload = campaignPayload,
                    selfHandledCallback = selfHandledCallback,
                    triggerType = CampaignTriggerType.SESSION_START,
                )
                return
            }

            // A hard cast, as on the custom-event path. A class mismatch is caught and logged
            // below.
            if(campaignPayload.templateType == IN_APP_TEMPLATE_TYPE_SELF_HANDLED) {
                sdkInstance.logger.log {
                    "$tag showSessionChangeInApp() : Self handled campaign, will try to notify listener"
                }
                onSelfHandledAvailable(
                    sdkInstance = sdkInstance,
                    payload = campaignPayload as SelfHandledCampaignPayload,
                    campaign = suitableCampaign,
                    selfHandledCallback = selfHandledCallback
                )
                return
            }
            sdkInstance.logger.log { "$tag showSessionChangeInApp() : Will build in-app." }
            // Any template other than SELF_HANDLED is rendered immediately with the SESSION_START
            // trigger type.
            controller.viewHandler.buildAndShowInApp(
                context,
                suitableCampaign,
                campaignPayload,
                CampaignTriggerType.SESSION_START,
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag showSessionChangeInApp() : " }
        }
    }
}
