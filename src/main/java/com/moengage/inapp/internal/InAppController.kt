/*
 * Coordinates the in-app module for one SDK instance by gating show, nudge and self-handled
 * requests on the state of the meta sync. While the sync is pending, requests are recorded as
 * flags, queued positions or cached listeners, and onMetaSyncSuccess or onMetaSyncFailed later
 * replays or answers them. Requests that pass the checks become jobs run on the instance's task
 * handler. Delayed campaigns are kept as futures in the instance cache so that backgrounding and
 * logout can cancel them, and evaluated frequency counts wait in memory until the campaign is
 * shown. A test in-app session is stored in the repository, mirrored in the cache and flushed by a
 * one-thread scheduler until it expires or a new session replaces it.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.accountMetaForInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getApplicationContext
import com.moengage.core.internal.utils.postOnMainThread
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.internal.engine.removeViewOnAppBackgroundIfRequired
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.enums.CampaignTriggerType
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode
import com.moengage.inapp.internal.model.enums.LifecycleType
import com.moengage.inapp.internal.model.enums.SessionTerminationMeta
import com.moengage.inapp.internal.model.enums.SessionTerminationType
import com.moengage.inapp.internal.model.enums.StateUpdateType
import com.moengage.inapp.internal.model.enums.UserFrequencyCappingActivitySyncType
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.testinapp.TestInAppCampaignData
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.internal.observers.GlobalInAppStateObserver
import com.moengage.inapp.internal.repository.InAppGlobalCache
import com.moengage.inapp.internal.repository.InAppRepository
import com.moengage.inapp.internal.testinapp.TestInAppEventHelper
import com.moengage.inapp.listeners.InAppLifeCycleListener
import com.moengage.inapp.model.CampaignData
import com.moengage.inapp.model.InAppBaseData
import com.moengage.inapp.model.InAppData
import com.moengage.inapp.model.SelfHandledCampaignData
import com.moengage.inapp.model.enums.InAppPosition
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject

/**
 * Mediator class for all the in-app module behaviours.
 *
 *
 * **Responsibilities:**
 *
 *  * Showing InApp Campaigns.
 *  * Notifying self handled InApps.
 *  * Cache
 *  * Triggered InApps via push, and delay.
 *  * onLogout.
 *  * Sync InApp Meta.
 *
 *
 * @see InAppInstanceProvider
 *
 * @see InAppRepository
 */
internal class InAppController(private val sdkInstance: SdkInstance) {

    /**
     * Prefix put on every log message written by this controller.
     */
    private val tag = "InApp_8.8.0_InAppController"

    /**
     * Built for the same SDK instance; removeContextBasedInAppsIfRequired uses it to dismiss
     * visible in-apps whose context no longer matches.
     */
    val viewHandler = ViewHandler(sdkInstance)

    /**
     * Set by showInAppIfPossible while the meta sync has not succeeded, and cleared by
     * onMetaSyncSuccess just before it replays the call. Being a single flag, several calls made
     * during the sync collapse into one replay. onMetaSyncFailed leaves it set, so the replay
     * waits for a later successful sync.
     */
    private var isShowInAppPending = false

    /**
     * Set when a single self handled request waits on the meta sync. Its callback waits in the
     * cache.
     */
    private var isSelfHandledPending = false

    /**
     * Nothing in this class assigns it; onAppBackground shuts it down when it is set.
     */
    var scheduledExecutorService: ScheduledExecutorService? = null

    /**
     * Told about each successful sync, after the queued show and self-handled requests have been
     * replayed.
     */
    private val syncObservable = SyncCompleteObservable()

    /**
     * Set together with adding the position to the cache's pending nudge list; onMetaSyncSuccess
     * clears it and handles the queued nudges through processPendingNudgeDisplayRequest.
     */
    private var isShowNudgePending = false

    /**
     * Keeps two callers of cancelScheduledCampaigns from iterating and clearing the scheduled
     * campaign map at the same time.
     */
    private val cancelDelayInAppLock = Any()

    /**
     * Set to true by onSessionExpired; any other change goes through
     * updateSessionTerminationInProgressState.
     */
    private var isSessionTerminationInProgress = false

    /**
     * Meta of a test session that waits for the current session to end.
     * terminateAndStartNewSessionIfRequired parks it, onSessionTerminated starts it, and
     * startNewSession clears it.
     */
    private var newTestInAppMetaCache: TestInAppMeta? = null

    /**
     * Runs the periodic test in-app event flush. It is created lazily and rebuilt after a
     * shutdown, so this reference may point to a scheduler that has already been shut down.
     */
    private var testInAppSyncScheduler: ScheduledExecutorService? = null

    /**
     * Counterpart of isSelfHandledPending for getSelfHandledInApps; its listener waits in the
     * cache's pendingSelfHandledCampaignsListener.
     */
    private var isMultipleSelfHandledPending = false

    /**
     * Holds the sync state read by every gate in this class: isMetaSyncSuccessful for show and
     * nudge calls, and hasMetaSyncFailed and hasMetaSyncCompleted for self-handled calls.
     */
    private val metaSyncManager = MetaSyncManager(sdkInstance)

    /**
     * Read and written only inside synchronized(this) in initialise.
     */
    private var isObserverRegistered = false

    /**
     * Set on a new user session; the session-start in-apps are shown once the meta is synced.
     */
    var hasSessionChanged = false

    /**
     * Frequency counts of each campaign that passed evaluation, added to the stored counts when
     * the campaign is shown.
     */
    private val campaignFCEvaluationState: MutableMap<String, FrequencyData> =
        Collections.synchronizedMap(mutableMapOf())

    /**
     * Returns the flag last set by onSessionExpired or updateSessionTerminationInProgressState.
     */
    internal fun isSessionTerminationInProgress(): Boolean {
        return isSessionTerminationInProgress
    }

    /**
     * Delegates to the sync manager; showInAppIfPossible, showNudgeIfPossible and
     * showSessionTriggeredInAppIfPossible use the same check.
     */
    internal fun isMetaSyncSuccessful(): Boolean {
        return metaSyncManager.isMetaSyncSuccessful()
    }

    /**
     * Cancels the scheduled campaigns and clears the user specific data on logout.
     */
    fun onLogout(context: Context) {
        sdkInstance.logger.log { "$tag onLogout() : " }
        // The sync status is reset first. While isMetaSyncSuccessful() is false, show and nudge
        // calls are queued instead of being run against the outgoing user's meta.
        metaSyncManager.resetMetaSyncStatus()
        // Delayed campaigns scheduled for the old user are cancelled before their delay runs out.
        cancelScheduledCampaigns()
        shutDownTestInAppPeriodicFlush()
        // Stats held by the delivery logger are written to storage before the repository's
        // onLogout runs.
        InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).writeStatsToStorage(context)
        // Frequency counts still waiting for their scheduled sync are sent for the old user.
        syncDeviceLevelFrequencyData(context, sdkInstance, UserFrequencyCappingActivitySyncType.ON_LOGOUT)
        InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).onLogout(context)
        InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).deleteData()
    }

    /**
     * Called by the sync manager through syncInAppMeta or startNewSession. It replays each kind of
     * queued request in a fixed order: showInApp, the single self-handled request, the multiple
     * self-handled request, session-start in-apps and nudges. It then tells the observable and
     * runs the pending test and triggered work. Each flag is cleared before its replay, so a
     * replay that queues itself again is not lost.
     */
    internal fun onMetaSyncSuccess(context: Context) {
        sdkInstance.logger.log { "$tag onMetaSyncSuccess() : " }
        if (isShowInAppPending) {
            sdkInstance.logger.log(LogLevel.INFO) { "$tag onMetaSyncSuccess() : Processing pending showInApp()" }
            isShowInAppPending = false
            // Goes back through the public helper with this instance's id, so the activity,
            // orientation and visibility checks in showInAppIfPossible run again against the
            // screen as it is now.
            MoEInAppHelper.getInstance().showInApp(context, sdkInstance.instanceMeta.instanceId)
        }
        if (isSelfHandledPending) {
            sdkInstance.logger.log(LogLevel.INFO) { "$tag onMetaSyncSuccess() : Processing pending getSelfHandledInApp()" }
            isSelfHandledPending = false
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            // The listener is taken out of the cache before getSelfHandledInApp is called. That
            // call can then finish or queue it again without the same listener being answered
            // twice.
            cache.pendingSelfHandledListener?.apply {
                cache.pendingSelfHandledListener = null
                getSelfHandledInApp(context, this)
            }
        }
        if (isMultipleSelfHandledPending) {
            sdkInstance.logger.log(LogLevel.INFO) { "$tag onMetaSyncSuccess() : Processing pending getSelfHandledInApp()" }
            isMultipleSelfHandledPending = false
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            cache.pendingSelfHandledCampaignsListener?.apply {
                cache.pendingSelfHandledCampaignsListener = null
                getSelfHandledInApps(context, this)
            }
        }
        // showSessionTriggeredInAppIfPossible clears hasSessionChanged once its job is queued, so
        // a session change is served once.
        if (hasSessionChanged) showSessionTriggeredInAppIfPossible(context)
        if (isShowNudgePending) {
            isShowNudgePending = false
            // Handles only the first queued position; the others stay in the cache list.
            processPendingNudgeDisplayRequest(context)
        }
        syncObservable.onSyncSuccess(sdkInstance)
        InAppInstanceProvider.getEventProcessorForInstance(sdkInstance).processPendingTestInAppEvents()
        InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).processPendingCampaignsIfAny()
        // Also called from onMetaSyncFailed, so the first-app-open state is updated whether the
        // sync succeeded or failed.
        CoreInternalHelper.updateIsFirstAppOpen(context)
    }

    /**
     * Shows an in-app campaign on the current screen if possible.
     */
    fun showInAppIfPossible(context: Context) {
        // Runs on the caller's thread up to the point where the job is queued. Every exit before
        // that is a log and a return, and any throwable is caught and logged.
        try {
            val appContext = getApplicationContext(context)
            sdkInstance.logger.log { "$tag showInAppIfPossible() : " }

            // If the instance is not initialised yet, the same call is resubmitted on the task
            // handler with the application context, which is not tied to an activity.
            if (!CoreInternalHelper.getInstanceState(sdkInstance).isInitialized()) {
                sdkInstance.logger.log(LogLevel.INFO) { "$tag showInAppIfPossible() : Sdk Instance is not initialised. Cannot process showInApp()." }
                sdkInstance.taskHandler.submitRunnable { showInAppIfPossible(appContext) }
                return
            }

            // The in-app is drawn on the activity that InAppModuleManager currently tracks; with
            // none, the call is dropped and not queued.
            val activity = InAppModuleManager.activity
            if (activity == null) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag showInAppIfPossible() : Cannot show in-app, activity is null" }
                return
            }

            // Passes the last recorded screen data, the current activity name and the current
            // orientation to the Evaluator; a false result drops the call.
            if (!Evaluator(sdkInstance).canShowInAppOnScreen(
                    InAppInstanceProvider.getCacheForInstance(sdkInstance).lastScreenData, InAppModuleManager.currentActivityName, getCurrentOrientation(activity)
                )
            ) {
                sdkInstance.logger.log { "$tag showInAppIfPossible() :  showInApp() cannot processed, will be processed only when the current orientation is same as the orientation when the in-app show method was called for the first time on the current screen." }
                return
            }

            TestInAppEventHelper.trackShowInAppTriggeredEvent(sdkInstance)
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            // The screen data is recorded before the visibility check, so this call is remembered
            // for the screen even when another in-app blocks it.
            cache.updateLastScreenData(ScreenData(InAppModuleManager.currentActivityName, getCurrentOrientation(activity)))
            if (InAppModuleManager.isInAppVisible) {
                sdkInstance.logger.log { "$tag showInAppIfPossible() : Another in-app visible, cannot show campaign" }
                return
            }

            val repository = InAppInstanceProvider.getRepositoryForInstance(appContext, sdkInstance)
            if (repository.isModuleEnabled().not()) return

            // Only the flag is set; onMetaSyncSuccess replays the call through the helper later.
            if (metaSyncManager.isMetaSyncSuccessful().not()) {
                sdkInstance.logger.log { "$tag showInAppIfPossible() : InApp sync pending." }
                isShowInAppPending = true
                return
            }
            sdkInstance.taskHandler.execute(
                getShowInAppJob(appContext, sdkInstance)
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag showInAppIfPossible() : " }
        }
    }

    /**
     * Fetches the self handled in-app and notifies the listener, or queues the call while the
     * meta sync is pending.
     */
    fun getSelfHandledInApp(
        context: Context,
        listener: SelfHandledCallback
    ) {
        // Has three outcomes. When the module is disabled or the sync has failed, the listener
        // gets null at once. When the sync is not complete, the listener is parked in the cache.
        // Otherwise the job runs on the task handler.
        sdkInstance.logger.log { "$tag getSelfHandledInApp() : " }
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        if (repository.isModuleEnabled().not()) {
            onSelfHandledAvailable(sdkInstance, null, null, listener)
            return
        }
        // A failed sync is answered straight away; nothing is queued for a later retry.
        if (metaSyncManager.hasMetaSyncFailed) {
            sdkInstance.logger.log { "$tag getSelfHandledInApp() : Meta sync has failed" }
            onSelfHandledAvailable(sdkInstance, null, null, listener)
            return
        }
        // Only one listener can wait. If A is parked and B arrives before the sync completes, A is
        // answered with null here, B takes its place, and only B is served by onMetaSyncSuccess.
        if (metaSyncManager.hasMetaSyncCompleted.not()) {
            sdkInstance.logger.log { "$tag getSelfHandledInApp() : InApp sync pending." }

            val pendingListener = InAppInstanceProvider.getCacheForInstance(sdkInstance)
                .pendingSelfHandledListener

            if (null != pendingListener) {
                onSelfHandledAvailable(sdkInstance, null, null, pendingListener)
            }
            isSelfHandledPending = true
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            cache.pendingSelfHandledListener = listener
            sdkInstance.logger.log { "$tag getSelfHandledInApp() : Added pendingSelfHandledListener" }
            return
        }
        // The job holds the application context and not the context passed in, which may be an
        // activity.
        sdkInstance.taskHandler.execute(
            getSelfHandledInAppJob(getApplicationContext(context), sdkInstance, listener)
        )
    }

    /**
     * Executes the app open job.
     */
    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // The context is passed to the job unchanged.
        sdkInstance.taskHandler.execute(getAppOpenJob(context, sdkInstance))
    }

    /**
     * Cancels the scheduled campaigns, clears the pending calls and syncs the test in-app
     * events and stats.
     *
     * @param context The activity context.
     */
    fun onAppBackground(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onAppBackground() : " }
            // Delayed campaigns are cancelled while the app goes to the background, so none of
            // them is shown after the delay ends.
            cancelScheduledCampaigns()
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            // The HTML setup failure flag and the queued nudge positions are reset, so the next
            // foreground starts from a clean state.
            cache.hasHtmlCampaignSetupFailed = false
            cache.clearPendingNudgesCalls()
            // Only shuts the executor down; the reference is kept.
            scheduledExecutorService?.shutdown()
            removeViewOnAppBackgroundIfRequired(context, sdkInstance)
            // If the instance is no longer registered with SdkInstanceManager, the method returns
            // before the sync jobs are queued, but the view cleanup above has already run.
            if (SdkInstanceManager.getSdkInstance(sdkInstance.instanceMeta.instanceId) == null) {
                sdkInstance.logger.log {
                    "$tag onAppBackground() : Instance no longer initialised, will not sync data."
                }
                return
            }
            // Both jobs go to the same task handler: first the test in-app event sync, then the
            // stats upload.
            sdkInstance.taskHandler.execute(getTestInAppEventSyncJob(context, sdkInstance))
            sdkInstance.taskHandler.execute(getUploadStatsJob(context, sdkInstance))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppClose() : " }
        }
    }

    /**
     * Shows all the trigger campaigns on the current screen.
     *
     * @param eligibleTriggeredCampaigns A map of eligible in-app campaigns and their trigger event.
     */
    fun showTriggerInAppIfPossible(
        context: Context,
        eligibleTriggeredCampaigns: MutableMap<InAppCampaign, Event>
    ) {
        // All the work happens in the job; this method only converts the context to the
        // application context and catches any failure to queue it.
        try {
            sdkInstance.logger.log { "$tag showTriggerInAppIfPossible() : $eligibleTriggeredCampaigns" }
            sdkInstance.taskHandler.execute(
                getShowTriggerJob(getApplicationContext(context), sdkInstance, eligibleTriggeredCampaigns)
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag showTriggerInAppIfPossible() : " }
        }
    }

    /**
     * Updates the respective stats and cache after the self-handled in-app is shown.
     *
     * @param data Campaign information.
     */
    fun selfHandledShown(context: Context, data: SelfHandledCampaignData) {
        try {
            sdkInstance.logger.log { "$tag selfHandledShown() : Campaign: ${data.campaignData.campaignId}" }
            // The shown event is tracked at once; the campaign state update runs as a job on the
            // task handler.
            trackInAppShown(context, sdkInstance, data.campaignData)
            sdkInstance.taskHandler.execute(
                getUpdateSelfHandledCampaignStatusJob(context, sdkInstance, StateUpdateType.SHOWN, data)
            )
            // Applies the frequency counts kept from evaluation, if any, the same way onInAppShown
            // does for in-apps this class displays.
            updateFrequencyCountsOnShown(context, data.campaignData.campaignId)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag selfHandledShown() : " }
        }
    }

    /**
     * Notifies listeners who have set a [InAppLifeCycleListener] on the instance.
     *
     * @param inAppConfigMeta Campaign Information.
     * @param lifecycleType Lifecycle Event.
     */
    fun notifyLifecycleChange(inAppConfigMeta: InAppConfigMeta, lifecycleType: LifecycleType) {
        sdkInstance.logger.log {
            "$tag notifyLifecycleChange() : Will try to notify listeners, campaignId: ${inAppConfigMeta.campaignId}, lifecycle event: $lifecycleType"
        }
        // Push-to-in-app state is updated before the activity check, so it changes even when no
        // listener can be notified.
        PushToInAppEventTriggerHandler(sdkInstance).updateActivePushToInAppOnLifecycle(inAppConfigMeta, lifecycleType)
        val activity = InAppModuleManager.activity
        if (activity == null) {
            sdkInstance.logger.log(LogLevel.ERROR) {
                "$tag notifyLifecycleChange() : Cannot notify listeners, activity instance is null"
            }
            return
        }
        // One InAppData object is built and shared by every listener in this call.
        val data = InAppData(
            activity = activity,
            data = InAppBaseData(
                CampaignData(
                    inAppConfigMeta.campaignId, inAppConfigMeta.campaignName, inAppConfigMeta.campaignContext
                ), accountMetaForInstance(sdkInstance)
            )
        )
        sdkInstance.logger.log { "$tag notifyLifecycleChange() : Notifying Listener with data: $data" }
        val listeners =
            InAppInstanceProvider.getCacheForInstance(sdkInstance).lifeCycleListeners
        // Each listener gets its own post to the main thread. SHOWN calls onShown, and every other
        // lifecycle type calls onDismiss.
        listeners.forEach {
            postOnMainThread { if (lifecycleType == LifecycleType.SHOWN) it.onShown(data) else it.onDismiss(data) }
        }
    }

    /**
     * Called when in-app is shown successfully. Updated the cache and stats.
     *
     * @param activity The activity on which the the in-app was shown.
     * @param payload The campaign information.
     */
    fun onInAppShown(activity: Activity, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag onInAppShown() : ${payload.campaignId}" }
        // The application context is used for tracking and jobs, so the jobs do not hold the
        // activity.
        val context = activity.applicationContext
        // The shown payload is saved so the configuration change handler can work with it after
        // the activity is recreated.
        ConfigurationChangeHandler.getInstance()
            .saveLastInAppShownData(
                payload,
                sdkInstance
            )
        trackInAppShown(
            context, sdkInstance,
            CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext)
        )
        TestInAppEventHelper.trackInAppShownEvent(sdkInstance, payload.campaignId)
        // Unlike selfHandledShown, this status job is handed over with submit and not execute.
        sdkInstance.taskHandler.submit(
            getUpdateCampaignStatusJob(context, sdkInstance, StateUpdateType.SHOWN, payload.campaignId)
        )
        updateFrequencyCountsOnShown(context, payload.campaignId)
        // Listeners are notified last, after tracking and the queued updates.
        notifyLifecycleChange(payload.toInAppConfigMeta(sdkInstance), LifecycleType.SHOWN)
    }

    /**
     * Keeps the frequency counts of a campaign that passed evaluation until it is shown.
     */
    fun updateCampaignFCEvaluationState(
        campaignId: String,
        frequencyData: FrequencyData?,
        triggerType: CampaignTriggerType
    ) {
        // Keyed by campaign id. A new evaluation overwrites the earlier counts, and a null
        // frequency removes them, so a later show adds no stale counts.
        sdkInstance.logger.log { "$tag updateCampaignFCEvaluationState() : $campaignId, $triggerType, $frequencyData" }
        if (frequencyData == null) campaignFCEvaluationState.remove(campaignId)
        else campaignFCEvaluationState[campaignId] = frequencyData
    }

    /**
     * Adds the counts of a shown campaign to the stored device and session counts, which also
     * schedules their sync.
     */
    private fun updateFrequencyCountsOnShown(context: Context, campaignId: String) {
        // remove both returns and deletes the entry, so one evaluation's counts are applied at
        // most once. When no counts were kept for the campaign, nothing happens.
        val frequencyData = campaignFCEvaluationState.remove(campaignId) ?: return
        // The time is taken at the moment of showing and handed to the job together with the
        // counts.
        sdkInstance.taskHandler.execute(
            getUpdateDeviceLevelFrequencyDataJob(context, sdkInstance, frequencyData, currentMillis())
        )
    }

    /**
     * Shows the session-start in-apps, at once when the meta is synced, else after the sync.
     */
    fun showSessionTriggeredInAppIfPossible(context: Context) {
        sdkInstance.logger.log { "$tag showSessionTriggeredInAppIfPossible() : " }
        // Returns with hasSessionChanged still set, so onMetaSyncSuccess calls this again after
        // the sync.
        if (metaSyncManager.isMetaSyncSuccessful().not()) {
            sdkInstance.logger.log { "$tag showSessionTriggeredInAppIfPossible() : InApp sync pending." }
            return
        }
        // Cleared before the job is queued, so only one job is queued per session change.
        hasSessionChanged = false
        sdkInstance.taskHandler.execute(getShowInAppOnSessionChangeJob(getApplicationContext(context), sdkInstance))
    }

    /**
     * Shows the in-app campaign referenced in the push payload.
     */
    fun showInAppFromPush(context: Context, pushPayload: Bundle) {
        try {
            sdkInstance.logger.log { "$tag showInAppFromPush() : " }
            // Wrapped in a catch-all, so a bad push bundle is logged and not thrown to the caller.
            PushToInAppHandler(sdkInstance).shownInApp(context, pushPayload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag showInAppFromPush() : " }
        }
    }

    /**
     * Writes the stats to storage and uploads them.
     */
    fun syncData(context: Context, sdkInstance: SdkInstance) {
        // Uses the sdkInstance argument, which shadows the controller's own field, for both
        // logging and provider lookups.
        try {
            sdkInstance.logger.log { "$tag syncData() : " }
            sdkInstance.logger.log { "$tag syncData() : syncing stats" }
            // Stats are written to storage before the repository upload is called.
            InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
                .writeStatsToStorage(context)
            InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).uploadStats()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncData() : " }
        }
    }

    /**
     * Clears all the in-apps related data.
     *
     * @param context The Activity context.
     */
    fun clearData(context: Context, sdkInstance: SdkInstance, triggerPoint: DataClearRequestTriggerPoint) {
        // As in syncData, the sdkInstance argument shadows the field. The repository data is
        // cleared first, then the triggered in-app handler data.
        try {
            sdkInstance.logger.log { "$tag clearData() : $triggerPoint" }
            InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                .clearDataAndUpdateCache(triggerPoint)
            InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).deleteData()
        } catch (t: Throwable) {
            sdkInstance.logger.log { "$tag clearData() : " }
        }
    }

    /**
     * Schedules the in-app to be shown after the campaign's display delay.
     *
     * @param context The Activity context.
     */
    fun scheduleInApp(
        context: Context,
        campaign: InAppCampaign,
        campaignPayload: CampaignPayload,
        selfHandledCallback: SelfHandledCallback?,
        triggerType: CampaignTriggerType
    ) {
        // If scheduling throws, the error is logged and no cache entry is made, so nothing is left
        // to cancel later.
        try {
            sdkInstance.logger.log {
                "$tag scheduleInApp(): Try to schedule an in-app campaign for campaignId: ${campaignPayload.campaignId} after delay: ${campaign.campaignMeta.displayControl.delay}"
            }
            // When the campaign's display delay ends, the delay job is queued on the task handler
            // and carries the self-handled callback and trigger type with it.
            val scheduledFuture =
                DelayedInAppHandler.schedule(campaign.campaignMeta.displayControl.delay) {
                    sdkInstance.taskHandler.execute(
                        getDelayInAppJob(context, sdkInstance, campaign, campaignPayload, selfHandledCallback, triggerType)
                    )
                }
            sdkInstance.logger.log {
                "$tag scheduleInApp(): Add campaignId: ${campaignPayload.campaignId} to scheduled in-app cache"
            }
            // Stored under the campaign id, replacing any earlier entry for that id.
            // cancelScheduledCampaign and cancelScheduledCampaigns find the future through this
            // map.
            InAppInstanceProvider.getCacheForInstance(sdkInstance).scheduledCampaigns[campaignPayload.campaignId] =
                DelayedInAppData(campaignPayload, scheduledFuture)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag scheduleInApp(): Unable to schedule an in-app campaign for campaignId: ${campaignPayload.campaignId}"
            }
        }
    }

    /**
     * Cancels a scheduled in-app campaign delivery task.
     *
     * @param campaignId The id of the campaign for which the trigger task needs to be cancelled.
     */
    private fun cancelScheduledCampaign(campaignId: String) {
        // A missing entry means there is nothing to cancel. The entry itself is not removed here;
        // cancelScheduledCampaigns clears the map afterwards.
        try {
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            val data = cache.scheduledCampaigns[campaignId] ?: return
            sdkInstance.logger.log {
                "$tag cancelScheduledCampaign(): Will try to cancel delayed in-app task for campaignId: ${data.payload.campaignId}"
            }
            // Passing true allows the running task to be interrupted.
            data.scheduledFuture.cancel(true)
            // isCancelled is false when the delayed task had already finished. In that case no
            // CANCELLED_BEFORE_DELAY failure is logged and the push-to-in-app state is not
            // released.
            if (data.scheduledFuture.isCancelled) {
                PushToInAppEventTriggerHandler(sdkInstance).releaseActivePushToInAppIfMatches(campaignId)
                InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
                    .logImpressionStageFailure(
                        data.payload,
                        EvaluationStatusCode.CANCELLED_BEFORE_DELAY
                    )
                sdkInstance.logger.log {
                    "$tag cancelScheduledCampaign(): Successfully cancelled delayed in-app task for campaignId: ${data.payload.campaignId}"
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag cancelScheduledCampaign(): " }
        }
    }

    /**
     * Cancels all the currently scheduled in-app campaigns. And clears the scheduled campaign cache.
     */
    private fun cancelScheduledCampaigns() {
        // The map is cleared in finally, so it ends up empty even when cancelling one entry
        // throws.
        synchronized(cancelDelayInAppLock) {
            try {
                sdkInstance.logger.log { "$tag cancelScheduledCampaigns(): will try to cancel the scheduled in-app campaigns" }
                val scheduledCampaigns =
                    InAppInstanceProvider.getCacheForInstance(sdkInstance).scheduledCampaigns
                // Each key is looked up again inside cancelScheduledCampaign, which has its own
                // catch, so one failing campaign does not stop the others.
                scheduledCampaigns.forEach { cancelScheduledCampaign(it.key) }
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag cancelScheduledCampaigns():" }
            } finally {
                InAppInstanceProvider.getCacheForInstance(sdkInstance).scheduledCampaigns.clear()
            }
        }
    }

    /**
     * Called when logout is complete, syncs the meta unless the logout was forced.
     */
    fun onLogoutComplete(context: Context, data: UserStateData) {
        sdkInstance.logger.log { "$tag onLogoutComplete() : $data" }
        // A missing isForced key counts as false, so the meta is synced.
        if (data.data.getBoolean("isForced", false)) {
            sdkInstance.logger.log { "$tag onLogoutComplete() : Force Logout, will not sync meta" }
            return
        }
        syncInAppMeta(context, SyncType.IMMEDIATE)
    }

    /**
     * Resets the meta sync status, writes the stats to storage and syncs and resets the
     * repository data.
     */
    fun syncAndResetData(context: Context, sdkInstance: SdkInstance, triggerPoint: DataClearRequestTriggerPoint) {
        try {
            sdkInstance.logger.log { "$tag syncAndResetData() : $triggerPoint" }
            // Same order as onLogout: the sync status is reset before the stats are written and
            // the repository resets its data.
            metaSyncManager.resetMetaSyncStatus()
            InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
                .writeStatsToStorage(context)
            InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                .syncAndResetData(context, triggerPoint)
            // The test session flush stops after the repository reset.
            shutDownTestInAppPeriodicFlush()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncAndResetData() : " }
        }
    }

    /**
     * Shows a nudge at the given position if possible, the call is queued while the meta sync
     * is pending.
     *
     * @param context The Activity context.
     */
    fun showNudgeIfPossible(context: Context, inAppPosition: InAppPosition) {
        // Follows the same gates as showInAppIfPossible: instance initialised, module enabled and
        // meta synced. It needs no activity, so it does not check one.
        try {
            sdkInstance.logger.log { "$tag showNudgeIfPossible() : Position: $inAppPosition" }
            val applicationContext = context.applicationContext
            // Resubmitted with the application context until the instance is initialised.
            if (!CoreInternalHelper.getInstanceState(sdkInstance).isInitialized()) {
                sdkInstance.logger.log(LogLevel.INFO) { "$tag showNudgeIfPossible() : Sdk Instance is not initialised. Cannot process showNudge()." }
                sdkInstance.taskHandler.submitRunnable {
                    showNudgeIfPossible(
                        applicationContext,
                        inAppPosition
                    )
                }
                return
            }

            // The trigger event is tracked before the module check, so it is recorded even if the
            // module is disabled.
            TestInAppEventHelper.trackShowNudgeTriggeredEvent(sdkInstance, inAppPosition)
            val repository = InAppInstanceProvider.getRepositoryForInstance(applicationContext, sdkInstance)

            if (repository.isModuleEnabled().not()) return

            if (metaSyncManager.isMetaSyncSuccessful().not()) {
                sdkInstance.logger.log { "$tag showNudgeIfPossible() : InApp sync pending. Queueing the call, will be processed after sync is successful." }
                // The flag and the queued position go together; onMetaSyncSuccess reads both.
                isShowNudgePending = true
                InAppInstanceProvider.getCacheForInstance(sdkInstance)
                    .addToPendingNudgeCall(inAppPosition)
                return
            }
            sdkInstance.logger.log { "$tag showNudgeIfPossible() : will schedule a show nudge request." }
            sdkInstance.taskHandler.execute(getShowNudgeJob(applicationContext, sdkInstance, inAppPosition))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag showNudgeIfPossible() : " }
        }
    }

    /**
     * Takes the first queued position and replays it through showNudgeIfPossible, so the normal
     * gates run again. For example, with TOP then BOTTOM queued, only TOP is processed by this
     * call and BOTTOM stays in the list.
     */
    internal fun processPendingNudgeDisplayRequest(context: Context) {
        try {
            sdkInstance.logger.log(LogLevel.INFO) { "$tag processPendingNudgeCalls() : " }
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            if (cache.pendingNudgeCalls.isEmpty()) {
                return
            }
            val inAppPosition = cache.pendingNudgeCalls[0]
            // Removes the first entry equal to that position.
            cache.pendingNudgeCalls.remove(inAppPosition)
            sdkInstance.logger.log(LogLevel.INFO) { "$tag processPendingNudgeCalls() :  will process for position: $inAppPosition" }
            showNudgeIfPossible(context, inAppPosition)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag processPendingNudgeCalls() : " }
        }
    }

    /**
     * Does nothing unless terminateAndStartNewSessionIfRequired parked a new session meta.
     */
    fun onSessionTerminated(context: Context, sessionTerminationMeta: SessionTerminationMeta) {
        sdkInstance.logger.log { "$tag onSessionTerminated(): TestInAppSession terminated: $sessionTerminationMeta" }
        newTestInAppMetaCache?.let { startNewSession(context, it) }
    }

    private fun batchAndSyncData(context: Context) {
        // Queues the same test in-app event sync job that onAppBackground uses.
        sdkInstance.taskHandler.execute(getTestInAppEventSyncJob(context, sdkInstance))
    }

    /**
     * Starts a test session in a set order: store it, put it in the cache, track the start events,
     * start flushing, resync the meta, then process the held test events. Any throwable is logged
     * and leaves newTestInAppMetaCache as it was.
     */
    private fun startNewSession(context: Context, sessionMeta: TestInAppMeta) {
        try {
            sdkInstance.logger.log { "$tag startNewSession(): Starting New TestInApp Session $sessionMeta" }

            // The start time is reset to now, so expiry in hasTestInAppSessionExpired counts from
            // when the session actually starts and not from when it was requested.
            val newTestInAppSessionMeta = sessionMeta.copy(sessionStartTime = currentMillis())

            // Persisted as JSON first, so handleTestInAppSession can restore it from the
            // repository on a later launch.
            InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                .storeTestInAppMeta(testInAppMetaToJson(newTestInAppSessionMeta).toString())

            InAppInstanceProvider.getCacheForInstance(sdkInstance).updateTestInAppSession(newTestInAppSessionMeta)

            TestInAppEventHelper.trackTestInAppEvent(
                sdkInstance,
                TestInAppEventTrackingData(EVENT_NAME_SESSION_STARTED, currentState = getCurrentState(sdkInstance))
            )
            TestInAppEventHelper.trackTestInAppEvent(
                sdkInstance,
                TestInAppEventTrackingData(EVENT_NAME_NOTIFICATION_CLICK, currentState = getCurrentState(sdkInstance))
            )

            schedulePeriodicFlushIfRequired(context)
            // The status is reset and an immediate sync is started, so show calls are queued until
            // the meta for the test session has been fetched.
            metaSyncManager.resetMetaSyncStatus()
            metaSyncManager.syncMeta(
                context = context,
                syncType = SyncType.IMMEDIATE,
                userStateData = null,
                onMetaSyncSuccess = { onMetaSyncSuccess(it) },
                onMetaSyncFailed = { onMetaSyncFailed(it) }
            )

            InAppInstanceProvider.getEventProcessorForInstance(sdkInstance).processPendingTestInAppEvents()

            // Cleared only after a successful start, so a later onSessionTerminated does not start
            // the same session again.
            newTestInAppMetaCache = null
            sdkInstance.logger.log { "$tag startNewSession() : Test InApp Session Started for : ${newTestInAppSessionMeta.campaignId}" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "startNewSession() : " }
        }
    }

    /**
     * Reads the stored test meta from the repository, which is why it is marked for a worker
     * thread.
     */
    @WorkerThread
    private fun terminateAndStartNewSessionIfRequired(context: Context, newSessionMeta: TestInAppMeta) {
        sdkInstance.logger.log {
            "$tag terminateAndStartNewSessionIfRequired(): Terminating Existing Session" +
                    " and Starting New TestInApp Session : $newSessionMeta"
        }
        val testInAppMeta = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).getTestInAppMetaData()

        // When no session is stored, the new one starts at once. Otherwise it is parked, and the
        // current session is ended by a termination job with NEW_SESSION_STARTED.
        if (testInAppMeta == null) {
            sdkInstance.logger.log { "$tag terminateAndStartNewSessionIfRequired() : No Session Exists" }
            startNewSession(context, newSessionMeta)
        } else {
            newTestInAppMetaCache = newSessionMeta
            sdkInstance.logger.log { "$tag terminateAndStartNewSessionIfRequired() : Terminating Existing Session and Starting new session" }
            sdkInstance.taskHandler.execute(
                getTestInAppSessionTerminationJob(
                    context,
                    sdkInstance,
                    SessionTerminationMeta(SessionTerminationType.NEW_SESSION_STARTED, testInAppMeta)
                )
            )
        }
    }

    /**
     * The meta is built with the current time, which startNewSession replaces again when the
     * session actually begins.
     */
    fun startTestInAppSession(context: Context, testInAppCampaignData: TestInAppCampaignData, campaignAttributes: JsonObject) {
        val testInAppMeta = TestInAppMeta(
            testInAppCampaignData.campaignId, campaignAttributes,
            currentMillis(), testInAppCampaignData.testInAppVersion
        )
        terminateAndStartNewSessionIfRequired(context, testInAppMeta)
    }

    internal fun updateSessionTerminationInProgressState(inProgress: Boolean) {
        sdkInstance.logger.log { "$tag updateSessionTerminationInProgressState(): $inProgress" }
        isSessionTerminationInProgress = inProgress
    }

    private fun onSessionExpired(context: Context) {
        sdkInstance.logger.log { "$tag onSessionExpired(): Test InApp Session Expired, terminating the session" }
        // The flag is set before the stored meta is read, so it is already true when the
        // termination job is queued.
        updateSessionTerminationInProgressState(true)
        val testInAppMetaData =
            InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).getTestInAppMetaData() ?: return
        sdkInstance.logger.log { "$tag onSessionExpired() : Terminating Test InApp Session " }
        // The termination job carries SESSION_TIMEOUT with the stored meta.
        sdkInstance.taskHandler.execute(
            getTestInAppSessionTerminationJob(
                context,
                sdkInstance,
                SessionTerminationMeta(SessionTerminationType.SESSION_TIMEOUT, testInAppMetaData)
            )
        )
        sdkInstance.logger.log { "$tag onSessionExpired() : Test InApp Session Termination Task Executed " }
    }

    /**
     * Schedules a fixed-delay flush of the test in-app events. The first run comes one interval
     * after scheduling, and the interval is in seconds.
     */
    private fun schedulePeriodicFlushIfRequired(context: Context) {
        try {
            sdkInstance.logger.log { "$tag schedulePeriodicFlushIfRequired() : " }
            val syncInterval = TEST_IN_APP_PERIODIC_SYNC_INTERVAL
            // The runnable catches every throwable. A scheduled task whose run throws gets no
            // further runs from a ScheduledExecutorService, so this keeps the flush going.
            val syncRunnable = Runnable {
                try {
                    Logger.print { "$tag schedulePeriodicFlushIfRequired() : Syncing test in-app events" }
                    batchAndSyncData(context)
                } catch (t: Throwable) {
                    Logger.print(LogLevel.ERROR, t) { "$tag schedulePeriodicFlushIfRequired() : " }
                }
            }

            Logger.print {
                "$tag schedulePeriodicFlushIfRequired() : Scheduling sync, time: $syncInterval"
            }

            // Reuse the scheduler unless it was never created or has been shut down
            testInAppSyncScheduler = if (testInAppSyncScheduler != null &&
                testInAppSyncScheduler?.isShutdown?.not() == true
            ) {
                testInAppSyncScheduler
            } else {
                // One thread is enough, since the only task is a fixed-delay flush.
                Executors.newScheduledThreadPool(1)
            }
            testInAppSyncScheduler?.scheduleWithFixedDelay(
                syncRunnable, syncInterval, syncInterval, TimeUnit.SECONDS
            )
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag schedulePeriodicFlushIfRequired() : " }
        }
    }

    internal fun shutDownTestInAppPeriodicFlush() {
        sdkInstance.logger.log { "$tag shutDownPeriodicFlush() : " }
        // Nothing to do when no scheduler was created or it is already shut down.
        if (testInAppSyncScheduler == null || testInAppSyncScheduler!!.isShutdown) {
            return
        }
        sdkInstance.logger.log { "$tag shutDownPeriodicFlush() : Shutting down scheduler." }
        // shutdownNow stops pending runs. The reference is kept, so
        // schedulePeriodicFlushIfRequired sees isShutdown and creates a new pool.
        testInAppSyncScheduler?.shutdownNow()
    }

    /**
     * A null meta is never expired. The comparison is strict: an elapsed time exactly equal to
     * TEST_IN_APP_SESSION_EXPIRY_TIME is not expired yet, and one millisecond more is.
     */
    fun hasTestInAppSessionExpired(testInAppMeta: TestInAppMeta?): Boolean {
        testInAppMeta ?: return false
        // A test in-app session lasts one hour
        return currentMillis() - testInAppMeta.sessionStartTime > TEST_IN_APP_SESSION_EXPIRY_TIME
    }

    @Synchronized
    fun handleTestInAppSession(context: Context) {
        sdkInstance.logger.log {
            "$tag handleTestInAppSession() : Check test InApp session if exists"
        }
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val testInAppMetaData = repository.getTestInAppMetaData()
        if (testInAppMetaData == null) {
            sdkInstance.logger.log {
                "$tag handleTestInAppSession() : Test InApp session not available, returning"
            }
            return
        }
        // An expired session is ended and not reloaded into the cache or flushed.
        if (hasTestInAppSessionExpired(testInAppMetaData)) {
            sdkInstance.logger.log {
                "$tag handleTestInAppSession(): Test InApp Session Expired, terminating the session"
            }
            onSessionExpired(context)
            return
        }
        // A live stored session is restored into the cache and its periodic flush is scheduled
        // again.
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        cache.updateTestInAppSession(testInAppMetaData)
        schedulePeriodicFlushIfRequired(context)
        sdkInstance.logger.log { "$tag handleTestInAppSession() : Test InApp session Updated to Cache" }
    }

    fun clearTestInAppSession(context: Context) {
        sdkInstance.logger.log { "$tag clearTestInAppSession() : Clearing TestInApp Session Data" }

        // The cached session and campaign are cleared before the stored session.
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        cache.updateTestInAppSession(null)
        cache.testInAppCampaign = null

        InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearTestInAppSession()
        sdkInstance.logger.log { "$tag clearTestInAppSession() : Test InApp Session cleared" }
    }

    /**
     * Save the current [inAppContext].
     *
     * Called when the context is updated.
     *
     * @param inAppContext  Set containing the current context.
     */
    fun updateInAppContext(inAppContext: Set<String>) {
        // The new set replaces the cached one completely, and the check for visible in-apps then
        // runs against it.
        try {
            sdkInstance.logger.log { "$tag updateInAppContext() : $inAppContext" }

            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            cache.inAppContext = inAppContext

            removeContextBasedInAppsIfRequired()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag updateInAppContext() : " }
        }
    }

    fun removeContextBasedInAppsIfRequired() {
        // The check runs on the task handler, and any throwable is logged inside the runnable.
        sdkInstance.taskHandler.submitRunnable {
            try {
                sdkInstance.logger.log { "$tag removeContextBasedInAppsIfRequired() : " }

                // Fetch the application context from the current activity
                val applicationContext = InAppModuleManager.activity?.applicationContext

                if (applicationContext == null) {
                    sdkInstance.logger.log { "$tag removeContextBasedInAppsIfRequired(): Application context is null. Cannot show Nudge." }
                    return@submitRunnable
                }

                // Fetch current visible InApps
                val visibleInApps = InAppGlobalCache.getAllVisibleInAppForInstance(sdkInstance)

                // Fetch the campaigns of the visible InApps
                val repository = InAppInstanceProvider.getRepositoryForInstance(applicationContext, sdkInstance)
                val allInApps = ArrayList<InAppCampaign>()
                visibleInApps.forEach {
                    val inAppCampaign = repository.getInAppCampaignById(it.key)
                    if (inAppCampaign != null) {
                        allInApps.add(inAppCampaign)
                    }
                }

                // Filter context based InApps
                val contextBasedInApps =
                    allInApps.filter {
                        val context = it.campaignMeta.displayControl.rules.context
                        context != null && context.isNotEmpty()
                    }

                // Check validity for each context
                for (inApp in contextBasedInApps) {
                    sdkInstance.logger.log { "$tag removeContextBasedInAppsIfRequired(): Checking context-based in-app: ${inApp.campaignMeta.campaignId}" }
                    // The current contexts are read from the cache for each campaign, so they
                    // match what updateInAppContext stored.
                    val isValidContext = isCampaignValidInContext(
                        sdkInstance = sdkInstance,
                        currentContexts = InAppInstanceProvider.getCacheForInstance(sdkInstance).inAppContext,
                        priorityContexts = inApp.campaignMeta.displayControl.rules.context
                    )
                    if (!isValidContext) {
                        val configMeta = visibleInApps[inApp.campaignMeta.campaignId]
                        if (configMeta != null) {
                            sdkInstance.logger.log { "$tag removeContextBasedInAppsIfRequired(): context invalid, dismissing in-app: ${configMeta.campaignId}" }
                            // Auto-dismiss with the context-change reason is tracked only when
                            // dismissInApp reports that it dismissed the in-app.
                            if (viewHandler.dismissInApp(applicationContext, configMeta))
                                trackAutoDismiss(applicationContext, sdkInstance, configMeta, ATTR_VAL_CONTEXT_CHANGE)
                        }
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag removeContextBasedInAppsIfRequired(): " }
            }
        }
    }

    /**
     * Answers the parked self-handled listeners at once: the single listener gets null and the
     * multiple listener gets an empty list. isShowInAppPending, isShowNudgePending and
     * hasSessionChanged are left set, so those requests wait for a later successful sync.
     */
    private fun onMetaSyncFailed(context: Context) {
        if (isSelfHandledPending) {
            sdkInstance.logger.log { "$tag onMetaSyncFailed() : Processing pending getSelfHandledInApp() call" }
            isSelfHandledPending = false
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            cache.pendingSelfHandledListener?.apply {
                cache.pendingSelfHandledListener = null
                onSelfHandledAvailable(sdkInstance, null, null, this)
            }
        }
        if (isMultipleSelfHandledPending) {
            sdkInstance.logger.log { "$tag onMetaSyncFailed() : Processing pending getSelfHandledInApps() call" }
            isMultipleSelfHandledPending = false
            val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            cache.pendingSelfHandledCampaignsListener?.apply {
                cache.pendingSelfHandledCampaignsListener = null
                onSelfHandledCampaignsAvailable(sdkInstance, emptyList(), null, this)
            }
        }
        CoreInternalHelper.updateIsFirstAppOpen(context)
    }

    /**
     * Unlike getSelfHandledInApp, the checks run on GlobalResources.executor and not on the
     * caller's thread. Any throwable still answers the listener with an empty list.
     */
    internal fun getSelfHandledInApps(context: Context, listener: SelfHandledCampaignsCallback) {
        sdkInstance.logger
            .log { "$tag getSelfHandledInApps() : Fetching Multiple Self Handled InApps" }
        GlobalResources.executor.execute {
            try {
                val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                if (repository.isModuleEnabled().not()) {
                    sdkInstance.logger.log { "$tag getSelfHandledInApps() : Module disabled" }
                    onSelfHandledCampaignsAvailable(sdkInstance, emptyList(), null, listener)
                    return@execute
                }
                if (metaSyncManager.hasMetaSyncFailed) {
                    sdkInstance.logger.log { "$tag getSelfHandledInApps() : Meta sync has failed" }
                    onSelfHandledCampaignsAvailable(sdkInstance, emptyList(), null, listener)
                    return@execute
                }
                // Same single-slot rule as the single request: a listener that was already parked
                // is answered with an empty list, and the new one replaces it.
                if (metaSyncManager.hasMetaSyncCompleted.not()) {
                    sdkInstance.logger.log { "$tag getSelfHandledInApps() : InApp sync pending." }
                    val pendingListener = InAppInstanceProvider.getCacheForInstance(sdkInstance)
                        .pendingSelfHandledCampaignsListener
                    if (null != pendingListener) {
                        onSelfHandledCampaignsAvailable(sdkInstance, emptyList(), null, pendingListener)
                    }
                    isMultipleSelfHandledPending = true
                    val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
                    cache.pendingSelfHandledCampaignsListener = listener
                    sdkInstance.logger.log { "$tag getSelfHandledInApps() : Added pendingSelfHandledListener" }
                    return@execute
                }
                // The job gets the application context, like the single self-handled job.
                sdkInstance.taskHandler.execute(
                    getSelfHandledInAppsJob(
                        getApplicationContext(context), sdkInstance, listener
                    )
                )
            } catch (t: Throwable) {
                sdkInstance.logger.log {
                    "$tag getSelfHandledInApps() : "
                }
                onSelfHandledCampaignsAvailable(sdkInstance, emptyList(), null, listener)
            }
        }
    }

    /**
     * Module setup for this instance, called by the core when the SDK instance is initialised.
     */
    fun setup(context: Context) {
        // Setup only runs initialise.
        sdkInstance.logger.log { "$tag setup() : " }
        initialise(context)
    }

    /**
     * Initialise the In-app module and controller
     */
    fun initialise(context: Context) {
        synchronized(this) {
            sdkInstance.logger.log { "$tag initialise() : Initialising Controller for instance" }
            // The observer is registered once per controller, so repeated initialise calls do not
            // add duplicate observers. InAppStateObserver handles the user states as well.
            if (!isObserverRegistered) {
                // The observer gets this instance and the context given to the first initialise
                // call.
                GlobalInAppStateObserver.setupStateObserver(context, sdkInstance)
                isObserverRegistered = true
            }
        }
    }

    fun onUserStateChange(context: Context, data: UserStateData) {
        sdkInstance.logger.log { "$tag onUserStateChange() : User State Changed" }
        // Every user state change starts an immediate sync and passes the state data along.
        syncInAppMeta(context, SyncType.IMMEDIATE, data)
    }

    /**
     * Both callbacks point back into this controller, so every sync started here ends in
     * onMetaSyncSuccess or onMetaSyncFailed. Data defaults to null for syncs that are not caused
     * by a user state change.
     */
    internal fun syncInAppMeta(context: Context, syncType: SyncType, data: UserStateData? = null) {
        sdkInstance.logger.log { "$tag syncInAppMeta() : User State Data: $data" }
        metaSyncManager.syncMeta(
            context = context,
            syncType = syncType,
            userStateData = data,
            onMetaSyncSuccess = { onMetaSyncSuccess(it) },
            onMetaSyncFailed = { onMetaSyncFailed(it) }
        )
    }
}
