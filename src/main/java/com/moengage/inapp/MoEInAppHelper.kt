/*
 * Gives the app one entry point to the in-app module: showing in-apps and nudges, fetching
 * self-handled campaigns, tracking their shown, click and dismiss events, managing contexts and
 * registering listeners. Almost every public call comes in pairs: one form uses the default SDK
 * instance and another looks one up by account or workspace id. Both forms then pass a resolved
 * SdkInstance to a private overload. That overload hands the work to the per-instance controller
 * or cache from InAppInstanceProvider. No state is kept here apart from the lazily created
 * singleton returned by getInstance.
 */
package com.moengage.inapp

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.exceptions.SdkNotInitializedException
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.listeners.FailureCallback
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.internal.ConfigurationChangeHandler
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.SelfHandledCallback
import com.moengage.inapp.internal.SelfHandledCampaignsCallback
import com.moengage.inapp.internal.trackInAppClicked
import com.moengage.inapp.internal.trackInAppDismissed
import com.moengage.inapp.internal.isModuleEnabled
import com.moengage.inapp.internal.getCurrentState
import com.moengage.inapp.internal.html.InAppWebView
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData
import com.moengage.inapp.internal.testinapp.TestInAppEventHelper
import com.moengage.inapp.listeners.InAppLifeCycleListener
import com.moengage.inapp.listeners.OnClickActionListener
import com.moengage.inapp.listeners.SelfHandledAvailableListener
import com.moengage.inapp.listeners.SelfHandledCampaignsAvailableListener
import com.moengage.inapp.model.SelfHandledCampaignData
import com.moengage.inapp.model.SelfHandledCampaignsData
import com.moengage.inapp.model.enums.InAppPosition

/**
 * The MoEInAppHelper allows you to interact with the in-app module of the SDK.
 * You can use the same to show in-apps, handle self handled in-apps
 * and set a callback for different In-App lifecycle events.
 */
class MoEInAppHelper private constructor() {

    /**
     * Prefix placed in front of every log line this class writes, so its messages can be picked
     * out from the rest of the module's output.
     */
    private val tag = "${MODULE_TAG}MoEInAppHelper"

    /**
     * Checks for global settings and other conditions like if UI is in foreground
     * eligible for showing and displays an in-app message on the screen.
     *
     * @param context Current Context for operation
     */
    fun showInApp(context: Context) {
        // Returns null when the SDK has not been initialised. In that case the request is only
        // logged and dropped, and the caller gets no callback.
        val instance = SdkInstanceManager.getDefaultInstance()
        if (instance == null) {
            Logger.print { "$tag showInApp() : Instance not initialised, cannot process further" }
            return
        }
        // Both public showInApp forms end up here once an instance is found, so the eligibility
        // checks run in one place.
        showInApp(instance, context)
    }

    /**
     * Checks for global settings and other conditions like if UI is in foreground
     * eligible for showing and displays an in-app message on the screen.
     *
     * @param context Current Context for operation
     * @param appId Account identifier.
     */
    fun showInApp(context: Context, appId: String) {
        // The lookup is by account id. An id with no initialised instance behaves the same as no
        // default instance: the call is logged and ignored.
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        if (instance == null) {
            Logger.print { "$tag showInApp() : Instance not initialised, cannot process further" }
            return
        }
        showInApp(instance, context)
    }

    /**
     * Shared tail of both showInApp overloads. It assumes a non-null instance, and the public
     * callers make sure of that before calling.
     */
    private fun showInApp(sdkInstance: SdkInstance, context: Context) {
        // The controller decides whether anything is actually shown. This call only forwards the
        // request with the caller's context.
        InAppInstanceProvider.getControllerForInstance(sdkInstance).showInAppIfPossible(context)
    }

    /**
     * Fetch available self-handled in-app. Provides the data in the form of the
     * [SelfHandledCampaignData] through [onSuccess].
     *
     * @param context
     * @param onSuccess callback notifies the result
     * @param onFailure callback notifies the failure
     */
    fun getSelfHandledInApp(
        context: Context,
        onSuccess: SuccessCallback<SelfHandledCampaignData?>,
        onFailure: FailureCallback = FailureCallback {}
    ) {
        // The two callbacks are wrapped into SelfHandledCallback.Callbacks so that the controller
        // receives a single callback type, whichever public overload was used. If the caller
        // leaves out onFailure, the default is an empty FailureCallback, so failures are silently
        // ignored.
        val instance = SdkInstanceManager.getDefaultInstance()
        if (instance != null) {
            getSelfHandledInApp(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCallback.Callbacks(onSuccess, onFailure)
            )
        } else {
            // A missing instance is reported to the caller as SdkNotInitializedException instead
            // of being dropped silently as in showInApp.
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApp() : Instance not found" }
            // The failure is posted through CoreUtils.postOnMainThread rather than invoked inline.
            // The callback therefore runs after this method has returned, not during the call.
            CoreUtils.postOnMainThread {
                onFailure.onFailure(SdkNotInitializedException())
            }
        }
    }

    /**
     * Fetch available self-handled in-app. Provides the data in the form of the
     * [SelfHandledCampaignData] through [onSuccess].
     *
     * @param context
     * @param workspaceId Account identifier.
     * @param onSuccess callback notifies the result
     * @param onFailure callback notifies the failure
     */
    fun getSelfHandledInApp(
        context: Context,
        workspaceId: String,
        onSuccess: SuccessCallback<SelfHandledCampaignData?>,
        onFailure: FailureCallback = FailureCallback {}
    ) {
        // Same flow as the default-instance form above, except that the instance comes from the
        // given workspaceId.
        val instance = SdkInstanceManager.getInstanceForAppId(workspaceId)
        if (instance != null) {
            getSelfHandledInApp(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCallback.Callbacks(onSuccess, onFailure)
            )
        } else {
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApp() : Instance not found" }
            // The failure reaches the caller the same way as in the default-instance form, through
            // a post to the main thread.
            CoreUtils.postOnMainThread {
                onFailure.onFailure(SdkNotInitializedException())
            }
        }
    }

    /**
     * Fetch available self-handled in-app. Provides the data in the form of the
     * [SelfHandledCampaignData] through [SelfHandledAvailableListener].
     *
     * @param context
     * @param listener listener notified with the result.
     */
    @Deprecated(
        message = "This function is deprecated and will be removed in  11.0.0",
        replaceWith = ReplaceWith("getSelfHandledInApp(Context, onSuccess, onFailure)")
    )
    /**
     * Listener-based form. The listener is wrapped in SelfHandledCallback.Listener so it reaches
     * the same private fetch as the success and failure form.
     */
    fun getSelfHandledInApp(context: Context, listener: SelfHandledAvailableListener) {
        val instance = SdkInstanceManager.getDefaultInstance()
        if (instance != null) {
            getSelfHandledInApp(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCallback.Listener(listener)
            )
        } else {
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApp() : Instance not found" }
            // A listener has no failure channel, so a missing instance is reported as a null
            // campaign. The caller cannot tell this apart from "no campaign available".
            CoreUtils.postOnMainThread {
                listener.onSelfHandledAvailable(null)
            }
        }
    }

    /**
     * Fetch available self-handled in-app. Provides the data in the form of the
     * [SelfHandledCampaignData] through [SelfHandledAvailableListener].
     *
     * @param context
     * @param appId account identifier.
     * @param listener listener notified with the result.
     */
    @Deprecated(
        message = "This function is deprecated and will be removed in  11.0.0",
        replaceWith = ReplaceWith("getSelfHandledInApp(Context, String, onSuccess, onFailure)")
    )
    /**
     * Same as the listener form above, but resolves the instance by appId.
     */
    fun getSelfHandledInApp(
        context: Context,
        appId: String,
        listener: SelfHandledAvailableListener
    ) {
        // When no instance exists for appId, the else branch below delivers null to the listener
        // on the main thread.
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        if (instance != null) {
            getSelfHandledInApp(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCallback.Listener(listener)
            )
        } else {
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApp() : Instance not found" }
            CoreUtils.postOnMainThread {
                listener.onSelfHandledAvailable(null)
            }
        }
    }

    /**
     * Single funnel for all four getSelfHandledInApp overloads. The instance here is always
     * non-null, because every public caller handles the missing case itself.
     */
    private fun getSelfHandledInApp(
        sdkInstance: SdkInstance,
        context: Context,
        callback: SelfHandledCallback
    ) {
        sdkInstance.logger.log { "$tag getSelfHandledInApp() : " }
        // The controller fetches the campaign and reports through whichever SelfHandledCallback
        // variant it was given.
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .getSelfHandledInApp(context, callback)
    }

    /**
     * Marks a self handled in-app as seen.
     *
     * This is used for tracking that self handled in-app has been shown.
     *
     * @param context current activity on which the self handled is shown.
     * @param data self handled campaign data which has been shown.
     */
    fun selfHandledShown(context: Context, data: SelfHandledCampaignData) {
        // A missing default instance ends the call quietly: nothing is tracked and nothing is
        // reported back.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        selfHandledShown(context, instance, data)
    }

    /**
     * Marks a self handled in-app as seen.
     *
     * This is used for tracking that self handled in-app has been shown.
     *
     * @param context current activity on which the self handled is shown.
     * @param data self handled campaign data which has been shown.
     * @param appId account identifier.
     */
    fun selfHandledShown(
        context: Context,
        data: SelfHandledCampaignData,
        appId: String
    ) {
        // Same quiet return as the default form when no instance matches appId.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        selfHandledShown(context, instance, data)
    }

    /**
     * Marks a self handled in-app as seen.
     *
     * This is used for tracking that self handled in-app has been shown.
     *
     * @param context current activity on which the self handled is shown.
     * @param sdkInstance
     * @param selfHandledCampaignData self handled campaign data which has been shown.
     */
    private fun selfHandledShown(
        context: Context,
        sdkInstance: SdkInstance,
        selfHandledCampaignData: SelfHandledCampaignData
    ) {
        // The module-enabled check runs first and guards both steps below. When the module is off,
        // neither the controller nor the test in-app helper hears about the impression.
        if (!isModuleEnabled(context, sdkInstance)) return
        // The controller records the impression before the test in-app event is tracked.
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .selfHandledShown(context, selfHandledCampaignData)
        // Only the campaign id from the campaign data is passed to the test in-app helper, not the
        // whole SelfHandledCampaignData.
        TestInAppEventHelper.trackInAppShownEvent(
            sdkInstance,
            selfHandledCampaignData.campaignData.campaignId
        )
    }

    /**
     * Tracks click on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param data The self handled campaign data which was shown in-app.
     */
    fun selfHandledClicked(context: Context, data: SelfHandledCampaignData) {
        // Passes -1 as the widget id so that this overload reaches the same tracking path as the
        // widget-id form.
        selfHandledClicked(context, data, -1)
    }

    /**
     * Tracks click on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param data The self handled campaign data which was shown in-app.
     * @param appId Account identifier.
     */
    fun selfHandledClicked(
        context: Context,
        data: SelfHandledCampaignData,
        appId: String
    ) {
        // Like the overload above, this fills in -1 as the widget id and then resolves the
        // instance by appId.
        selfHandledClicked(context, data, -1, appId)
    }

    /**
     * Tracks click on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param data The self handled campaign data which was shown in-app.
     * @param widgetId is the id of the widget which received click action.
     */
    fun selfHandledClicked(
        context: Context,
        data: SelfHandledCampaignData,
        widgetId: Int
    ) {
        // Shared by the plain overload, through the -1 widget id. Returns silently when there is
        // no default instance.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        selfHandledClicked(context, instance, data, widgetId)
    }

    /**
     * Tracks click on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param data The self handled campaign data which was shown in-app.
     * @param widgetId is the id of the widget which received click action.
     * @param appId Account identifier.
     */
    fun selfHandledClicked(
        context: Context,
        data: SelfHandledCampaignData,
        widgetId: Int,
        appId: String
    ) {
        // Returns silently when there is no instance for appId.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        selfHandledClicked(context, instance, data, widgetId)
    }

    /**
     * Tracks click on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param sdkInstance The SdkInstance to track the event.
     * @param selfHandledCampaignData The self handled campaign data which was shown in-app.
     * @param widgetId is the id of the widget which received click action.
     */
    private fun selfHandledClicked(
        context: Context,
        sdkInstance: SdkInstance,
        selfHandledCampaignData: SelfHandledCampaignData,
        widgetId: Int
    ) {
        // When the module is disabled, the click is not tracked and no error is raised.
        if (!isModuleEnabled(context, sdkInstance)) return
        // Only campaignData and widgetId are forwarded. Any other fields of
        // SelfHandledCampaignData play no part in click tracking.
        trackInAppClicked(
            context, sdkInstance,
            selfHandledCampaignData.campaignData,
            widgetId
        )
    }

    /**
     * Tracks dismiss on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param data that has been shown.
     */
    fun selfHandledDismissed(context: Context, data: SelfHandledCampaignData) {
        // Missing default instance: the dismiss is dropped without a log line.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        selfHandledDismissed(context, instance, data)
    }

    /**
     * Tracks dismiss on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param data that has been shown.
     * @param appId Account identifier.
     */
    fun selfHandledDismissed(
        context: Context,
        data: SelfHandledCampaignData,
        appId: String
    ) {
        // Missing instance for appId: the dismiss is dropped without a log line.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        selfHandledDismissed(context, instance, data)
    }

    /**
     * Tracks dismiss on the self handled campaign.
     *
     * @param context current activity on which the self handled is shown.
     * @param sdkInstance The SdkInstance to track the event.
     * @param selfHandledCampaignData that has been shown.
     */
    private fun selfHandledDismissed(
        context: Context,
        sdkInstance: SdkInstance,
        selfHandledCampaignData: SelfHandledCampaignData
    ) {
        // The try block covers both the module check and the tracking call. Any exception from
        // either is logged and swallowed, so a dismiss never throws to the app. The shown and
        // clicked paths have no such guard.
        try {
            // When the module is disabled, this returns from inside the try block, and nothing is
            // tracked or logged.
            if (!isModuleEnabled(context, sdkInstance)) return
            trackInAppDismissed(context, sdkInstance, selfHandledCampaignData.campaignData)
        } catch (e: Exception) {
            // The exception is logged at ERROR level through the instance's own logger, so it
            // lands in that instance's logs.
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag selfHandledDismissed() : " }
        }
    }

    /**
     * Adds a In-App life-cycle listener.
     */
    fun addInAppLifeCycleListener(listener: InAppLifeCycleListener) {
        // Listeners are stored per SDK instance. A listener added here is registered only with the
        // default instance.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        addInAppLifeCycleListener(instance, listener)
    }

    /**
     * Adds a In-App life-cycle listener.
     */
    fun addInAppLifeCycleListener(appId: String, listener: InAppLifeCycleListener) {
        // Registers the listener only with the instance for appId. Other instances keep their own
        // lists.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        addInAppLifeCycleListener(instance, listener)
    }

    /**
     * Adds a In-App life-cycle listener, if not already added.
     */
    private fun addInAppLifeCycleListener(
        sdkInstance: SdkInstance,
        listener: InAppLifeCycleListener
    ) {
        // The listener list is kept in the instance's cache, which is also where
        // removeInAppListener removes from.
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        // The duplicate check uses equality, so adding the same listener twice leaves one entry.
        // For example, two calls with listener L leave the list as [L], not [L, L].
        if (cache.lifeCycleListeners.any { it == listener }) return
        // The listener is appended only when no equal listener is already present.
        cache.lifeCycleListeners.add(listener)
    }

    /**
     * Notifies the in-app module of a configuration change.
     */
    fun onConfigurationChanged() {
        // Acts on no particular SDK instance. It always goes through the shared
        // ConfigurationChangeHandler, whatever instances exist.
        ConfigurationChangeHandler.getInstance().onConfigurationChanged(true)
    }

    /**
     * Sets the in-app contexts for the user.
     *
     * @param contexts List of contexts defined for the user.
     */
    fun setInAppContext(contexts: Set<String>) {
        // Missing default instance: the contexts are discarded without a log line.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        setInAppContext(instance, contexts)
    }

    /**
     * Sets the in-app contexts for the user.
     *
     * @param contexts List of contexts defined for the user.
     * @param appId identifier for the MoEngage Account.
     */
    fun setInAppContext(contexts: Set<String>, appId: String) {
        // Missing instance for appId: the contexts are discarded without a log line.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        setInAppContext(instance, contexts)
    }

    /**
     * Sets the in-app contexts for the user.
     *
     * @param sdkInstance
     * @param contexts List of contexts defined for the user.
     */
    private fun setInAppContext(sdkInstance: SdkInstance, contexts: Set<String>) {
        // The given set goes to the controller before the event below is built.
        InAppInstanceProvider.getControllerForInstance(sdkInstance).updateInAppContext(contexts)
        // The event metadata comes from getCurrentState, which is called only after
        // updateInAppContext has run.
        TestInAppEventHelper.trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                "CONTEXT_SET",
                currentState = getCurrentState(sdkInstance)
            )
        )
    }

    /**
     * Removes all the contexts added for the user.
     */
    fun resetInAppContext() {
        // Same silent return as the other default-instance wrappers.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        resetInAppContext(instance)
    }

    /**
     * Removes all the contexts added for the user.
     *
     * @param appId identifier for the MoEngage Account.
     */
    fun resetInAppContext(appId: String) {
        // Same silent return as the other appId wrappers.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        resetInAppContext(instance)
    }

    /**
     * Removes all the contexts added for the user.
     */
    private fun resetInAppContext(sdkInstance: SdkInstance) {
        // A reset is the same controller call with an empty set. Apart from the tracked event
        // name, it matches calling setInAppContext with an empty set.
        InAppInstanceProvider.getControllerForInstance(sdkInstance).updateInAppContext(setOf())
        // The event is recorded under CONTEXT_RESET rather than CONTEXT_SET, even though the
        // controller receives the same kind of update.
        TestInAppEventHelper.trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                "CONTEXT_RESET",
                currentState = getCurrentState(sdkInstance)
            )
        )
    }

    /**
     * Set the in app click callback listener.
     *
     * @param listener interface to listen for In App Click Action.
     */
    fun setClickActionListener(listener: OnClickActionListener?) {
        // The listener is nullable and is passed on unchanged, including when it is null.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        setClickActionListener(instance, listener)
    }

    /**
     * Set the in app click callback listener.
     *
     * @param appId Account identifier.
     * @param listener interface to listen for In App Click Action.
     */
    fun setClickActionListener(appId: String, listener: OnClickActionListener?) {
        // Stored only for the instance found by appId.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        setClickActionListener(instance, listener)
    }

    /**
     * Set the in app click callback listener.
     *
     * @param sdkInstance reference to the SdkInstance.
     * @param listener interface to listen for In App Click Action.
     */
    private fun setClickActionListener(sdkInstance: SdkInstance, listener: OnClickActionListener?) {
        // Held in the per-instance cache rather than in this singleton, so each SDK instance keeps
        // its own click listener.
        InAppInstanceProvider.getCacheForInstance(sdkInstance).clickActionListener = listener
    }

    /**
     * Set the global listener for self handled campaigns.
     *
     * @param listener listens for self handled campaigns
     */
    fun setSelfHandledListener(listener: SelfHandledAvailableListener?) {
        // The nullable listener is forwarded as given to the default instance's cache.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        setSelfHandledListener(instance, listener)
    }

    /**
     * Set the global listener for self handled campaigns.
     *
     * @param appId account identifier.
     * @param listener listens for self handled campaigns
     */
    fun setSelfHandledListener(appId: String, listener: SelfHandledAvailableListener?) {
        // Stored only for the instance resolved from appId.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        setSelfHandledListener(instance, listener)
    }

    /**
     * Set the global listener for self handled campaigns.
     *
     * @param sdkInstance SdkInstance to set the callback
     * @param listener listens for self handled campaigns
     */
    private fun setSelfHandledListener(
        sdkInstance: SdkInstance,
        listener: SelfHandledAvailableListener?
    ) {
        sdkInstance.logger.log {
            "$tag setSelfHandledListener() : Setting self handled listener"
        }
        // Stored in the per-instance cache. The deprecated fetch methods, by contrast, carry their
        // listener with each request.
        InAppInstanceProvider.getCacheForInstance(sdkInstance).selfHandledListener = listener
    }

    /**
     * Remove the In App Lifecycle Listener if added
     * @param listener instance of the listener added
     */
    fun removeInAppLifeCycleListener(listener: InAppLifeCycleListener) {
        // Removes from the default instance only. A listener also added under an appId stays
        // registered there.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        removeInAppListener(instance, listener)
    }

    /**
     * Remove the In App Lifecycle Listener if added
     * @param appId account identifier.
     * @param listener instance of the listener added
     */
    fun removeInAppLifeCycleListener(appId: String, listener: InAppLifeCycleListener) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        removeInAppListener(instance, listener)
    }

    /**
     * Counterpart of addInAppLifeCycleListener. Removal works on the same cache list, so the
     * listener must equal the one that was added.
     */
    private fun removeInAppListener(
        sdkInstance: SdkInstance,
        listener: InAppLifeCycleListener
    ) {
        sdkInstance.logger.log { "$tag removeInAppListener(): " }
        // Nothing is added back or reported when the listener was never registered.
        InAppInstanceProvider.getCacheForInstance(sdkInstance).lifeCycleListeners.remove(listener)
    }

    /**
     * Checks for global settings and other conditions like if UI is in foreground
     * eligible for showing and displays a nudge on the screen.
     *
     * This API can be used only for [InAppType.NUDGE]
     *
     * @param context Current Context for operation.
     * @param appId Account identifier.
     */
    @JvmOverloads
    fun showNudge(context: Context, appId: String? = null) {
        // The nullable appId goes straight to getSdkInstance, so a single lookup serves both the
        // default and the per-account case.
        val instance = SdkInstanceManager.getSdkInstance(appId)
        if (instance == null) {
            Logger.print { "$tag showNudge() : Instance not initialised, cannot process further" }
            return
        }
        // No position is passed, so the private overload's default, InAppPosition.ANY, is used.
        showNudge(instance, context)
    }

    /**
     * Checks for global settings and other conditions like if UI is in foreground
     * eligible for showing and displays a nudge on the screen.
     *
     * This API can be used only for [InAppType.NUDGE]
     *
     * @param context Current Context for operation.
     * @param inAppPosition position which has to be shown preferably.
     * @param appId Account identifier.
     */
    @JvmOverloads
    fun showNudge(context: Context, inAppPosition: InAppPosition, appId: String? = null) {
        // Same lookup as the other showNudge, then the caller's chosen position is forwarded.
        val instance = SdkInstanceManager.getSdkInstance(appId)
        if (instance == null) {
            Logger.print { "$tag showNudge() : Instance not initialised, cannot process further" }
            return
        }
        showNudge(instance, context, inAppPosition)
    }

    /**
     * Shared tail of both showNudge forms. The default ANY applies only when the position-less
     * public form calls in.
     */
    private fun showNudge(
        sdkInstance: SdkInstance,
        context: Context,
        inAppPosition: InAppPosition = InAppPosition.ANY
    ) {
        // The controller decides whether a nudge can be shown for this position.
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .showNudgeIfPossible(context, inAppPosition)
    }

    /**
     * Fetch available self-handled in-apps. Provides the data in the form of the
     * [SelfHandledCampaignsData] through [onSuccess].
     *
     * @param context
     * @param onSuccess callback notifies the result.
     * @param onFailure callback notifies the failure.
     */
    fun getSelfHandledInApps(
        context: Context,
        onSuccess: SuccessCallback<SelfHandledCampaignsData?>,
        onFailure: FailureCallback = FailureCallback {}
    ) {
        // The success and failure callbacks are wrapped in SelfHandledCampaignsCallback.Callbacks
        // so the controller sees one type. The default onFailure ignores errors.
        val instance = SdkInstanceManager.getDefaultInstance()
        if (instance != null) {
            getSelfHandledInApps(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCampaignsCallback.Callbacks(onSuccess, onFailure)
            )
        } else {
            // As with the single-campaign fetch, the missing instance is reported as
            // SdkNotInitializedException, posted to the main thread.
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApps() : Instance not found" }
            CoreUtils.postOnMainThread {
                onFailure.onFailure(SdkNotInitializedException())
            }
        }
    }

    /**
     * Fetch available self-handled in-apps. Provides the data in the form of the
     * [SelfHandledCampaignsData] through [onSuccess].
     *
     * @param context
     * @param workspaceId Account identifier.
     * @param onSuccess callback notifies the result.
     * @param onFailure callback notifies the failure.
     */
    fun getSelfHandledInApps(
        context: Context,
        workspaceId: String,
        onSuccess: SuccessCallback<SelfHandledCampaignsData?>,
        onFailure: FailureCallback = FailureCallback {}
    ) {
        // Resolves the instance by workspaceId. Otherwise the flow matches the default-instance
        // form.
        val instance = SdkInstanceManager.getInstanceForAppId(workspaceId)
        if (instance != null) {
            getSelfHandledInApps(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCampaignsCallback.Callbacks(onSuccess, onFailure)
            )
        } else {
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApps() : Instance not found" }
            CoreUtils.postOnMainThread {
                onFailure.onFailure(SdkNotInitializedException())
            }
        }
    }

    /**
     * Fetch available self-handled in-apps. Provides the data in the form of the
     * [SelfHandledCampaignsData] through [SelfHandledCampaignsAvailableListener].
     *
     * @param context
     * @param listener listener notified with the result.
     */
    @Deprecated(
        message = "This function is deprecated and will be removed in  11.0.0",
        replaceWith = ReplaceWith("getSelfHandledInApps(Context, onSuccess, onFailure)")
    )
    /**
     * Listener form. The listener is wrapped in SelfHandledCampaignsCallback.Listener for the
     * shared private fetch.
     */
    fun getSelfHandledInApps(context: Context, listener: SelfHandledCampaignsAvailableListener) {
        val instance = SdkInstanceManager.getDefaultInstance()
        if (instance != null) {
            getSelfHandledInApps(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCampaignsCallback.Listener(listener)
            )
        } else {
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApps() : Instance not found" }
            CoreUtils.postOnMainThread {
                // Without a failure channel, a missing instance is delivered as a null result on
                // the main thread.
                listener.onCampaignsAvailable(null)
            }
        }
    }

    /**
     * Fetch available self-handled in-apps. Provides the data in the form of the
     * [SelfHandledCampaignsData] through [SelfHandledCampaignsAvailableListener].
     *
     * @param context
     * @param workspaceId Account identifier.
     * @param listener listener notified with the result.
     */
    @Deprecated(
        message = "This function is deprecated and will be removed in  11.0.0",
        replaceWith = ReplaceWith("getSelfHandledInApps(Context, String, onSuccess, onFailure)")
    )
    /**
     * Same as the listener form above, but for the instance matching workspaceId.
     */
    fun getSelfHandledInApps(
        context: Context,
        workspaceId: String,
        listener: SelfHandledCampaignsAvailableListener
    ) {
        val instance = SdkInstanceManager.getInstanceForAppId(workspaceId)
        if (instance != null) {
            getSelfHandledInApps(
                sdkInstance = instance,
                context = context,
                callback = SelfHandledCampaignsCallback.Listener(listener)
            )
        } else {
            Logger.print(LogLevel.ERROR) { "$tag getSelfHandledInApps() : Instance not found" }
            CoreUtils.postOnMainThread {
                listener.onCampaignsAvailable(null)
            }
        }
    }

    /**
     * Single funnel for the four getSelfHandledInApps overloads. It is only reached with a
     * non-null instance.
     */
    private fun getSelfHandledInApps(
        sdkInstance: SdkInstance,
        context: Context,
        callback: SelfHandledCampaignsCallback
    ) {
        sdkInstance.logger.log { "$tag getSelfHandledInApps() : " }
        // The controller fetches the list of campaigns and answers through the wrapped callback.
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .getSelfHandledInApps(context, callback)
    }

    /**
     * Sets customizations for the in-app WebView
     *
     * @param customize Lambda function to customize the in-app WebView
     */
    fun setInAppWebViewCustomizer(customize: ((InAppWebView) -> Unit)?) {
        // A missing default instance is logged and the customizer is dropped.
        val instance = SdkInstanceManager.getDefaultInstance()
        if (instance == null) {
            Logger.print { "$tag setInAppWebViewCustomizer() : Instance not initialised, cannot process further" }
            return
        }
        setInAppWebViewCustomizer(instance, customize)
    }

    /**
     * Sets customizations for the in-app WebView
     *
     * @param workspaceId Account identifier.
     * @param customize Lambda function to customize the in-app WebView
     */
    fun setInAppWebViewCustomizer(workspaceId: String, customize: ((InAppWebView) -> Unit)?) {
        // This overload resolves the instance with getSdkInstance, while most appId forms in this
        // class use getInstanceForAppId.
        val instance = SdkInstanceManager.getSdkInstance(workspaceId)
        if (instance == null) {
            Logger.print { "$tag setInAppWebViewCustomizer() : Instance not initialised, cannot process further" }
            return
        }
        setInAppWebViewCustomizer(instance, customize)
    }

    /**
     * Sets customizations for the in-app WebView
     *
     * @param sdkInstance Reference to the SdkInstance
     * @param customize Lambda function to customize the in-app WebView
     */
    private fun setInAppWebViewCustomizer(
        sdkInstance: SdkInstance,
        customize: ((InAppWebView) -> Unit)?
    ) {
        sdkInstance.logger.log {
            "$tag setInAppWebViewCustomizer() : Setting HTML In-App WebView customizer"
        }
        // The customizer, which may be null, is stored in the per-instance cache. Each SDK
        // instance therefore keeps its own WebView customization.
        InAppInstanceProvider.getCacheForInstance(sdkInstance).inAppWebViewCustomizer = customize
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain this helper.
     */
    companion object {

        /**
         * Created on first use and then kept for the life of the process.
         */
        private var instance: MoEInAppHelper? = null

        /**
         * JvmStatic lets Java callers write MoEInAppHelper.getInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun getInstance(): MoEInAppHelper =
            instance ?: synchronized(MoEInAppHelper::class.java) {
                // The null check is repeated inside the lock so that a thread that was waiting
                // does not build a second helper after another thread has already set instance.
                instance ?: MoEInAppHelper().also { instance = it }
            }
    }
}
