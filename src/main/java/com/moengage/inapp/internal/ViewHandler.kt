/*
 * Shows and removes the in-app views of one SDK instance. buildInApp makes the view with the engine
 * of the payload's kind; addInAppToViewHierarchy puts it over the current activity's window, starts
 * its auto-dismiss timer and reports it shown. The dismiss functions take the view away and release
 * what the shown in-app held (the visible flag or its nudge position, the rotation cache) before the
 * app's lifecycle listeners hear of it. View work always runs on the main thread.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.engine.HtmlInAppViewEngine
import com.moengage.inapp.internal.engine.HtmlNudgeViewEngine
import com.moengage.inapp.internal.engine.NativeViewEngine
import com.moengage.inapp.internal.engine.handleDismissForTV
import com.moengage.inapp.internal.engine.removeNonIntrusiveNudgeFromCache
import com.moengage.inapp.internal.model.AutoDismissCache
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.configmeta.HtmlNudgeConfigMeta
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.configmeta.NudgeConfigMeta
import com.moengage.inapp.internal.model.enums.CampaignTriggerType
import com.moengage.inapp.internal.model.enums.LifecycleType
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.repository.InAppGlobalCache
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal class ViewHandler(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}ViewHandler"

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Pending auto-dismiss runnables of the shown in-apps, by the name of the activity shown on.
     */
    private val autoDismissCache = ConcurrentHashMap<String, MutableSet<AutoDismissCache>>()

    /**
     * Builds the view of [payload] and shows it on the current activity if [campaign] may still be
     * shown there for [triggerType] once the view is ready.
     */
    fun buildAndShowInApp(
        context: Context,
        campaign: InAppCampaign,
        payload: CampaignPayload,
        triggerType: CampaignTriggerType
    ) {
        try {
            sdkInstance.logger.log { "$tag buildAndShowInApp() : campaign-id: ${payload.campaignId}" }
            val activity = InAppModuleManager.activity
            val view = if (activity == null) null else buildInApp(payload, getViewCreationMeta(context))
            if (activity == null || view == null ||
                !isCampaignEligibleForDisplay(context, sdkInstance, campaign, payload, triggerType)
            ) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag buildAndShowInApp() : Cannot show ${payload.campaignId}" }
                releaseUnshown(payload)
                return
            }
            addInAppToViewHierarchy(activity, view, payload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag buildAndShowInApp() : " }
            releaseUnshown(payload)
        }
    }

    /**
     * Makes the view of [campaignPayload] with the current activity's theme; null if it can't be
     * made.
     */
    fun buildInApp(campaignPayload: CampaignPayload, viewCreationMeta: ViewCreationMeta): View? {
        val activity = InAppModuleManager.activity ?: return null
        sdkInstance.logger.log { "$tag buildInApp() : ${campaignPayload.campaignId}, $viewCreationMeta" }
        return when (campaignPayload) {
            is NativeCampaignPayload ->
                NativeViewEngine(activity, sdkInstance, campaignPayload, viewCreationMeta).createInApp()
            is HtmlNudgeCampaignPayload ->
                HtmlNudgeViewEngine(activity, sdkInstance, campaignPayload, viewCreationMeta).createInApp()
            is HtmlCampaignPayload ->
                HtmlInAppViewEngine(activity, sdkInstance, campaignPayload, viewCreationMeta).createInApp()
            else -> null
        }
    }

    /**
     * Adds [inAppView] over [activity]'s window. An in-app shown again after a rotation is not
     * reported as shown a second time.
     */
    fun addInAppToViewHierarchy(
        activity: Activity,
        inAppView: View,
        campaignPayload: CampaignPayload,
        isRenderedOnConfigurationChange: Boolean = false
    ) {
        runOnMainThread {
            sdkInstance.logger.log { "$tag addInAppToViewHierarchy() : ${campaignPayload.campaignId}" }
            // As on the general path, a pop-up or full-screen in-app is not shown over another one;
            // checked on the main thread, after the dismissals posted before it.
            if (!isRenderedOnConfigurationChange && !campaignPayload.isNudgeCampaign() && InAppModuleManager.isInAppVisible) {
                sdkInstance.logger.log { "$tag addInAppToViewHierarchy() : Another in-app visible, cannot show ${campaignPayload.campaignId}" }
                releaseUnshown(campaignPayload)
                return@runOnMainThread
            }
            // The decor view spans the status and navigation bars, which the engines' margins
            // take into account.
            val root = activity.window.decorView.rootView as FrameLayout
            if (!InAppModuleManager.addInAppToViewHierarchy(
                    root, inAppView, campaignPayload, sdkInstance, activity.javaClass.name
                )
            ) {
                releaseUnshown(campaignPayload)
                return@runOnMainThread
            }
            InAppInstanceProvider.getCacheForInstance(sdkInstance)
                .removeProcessingNonIntrusiveNudge(campaignPayload.campaignId)
            InAppGlobalCache.cacheVisibleCampaignViewIfRequired(
                sdkInstance, activity, campaignPayload.campaignId, inAppView
            )
            autoDismissInAppIfRequired(root, inAppView, campaignPayload, activity)
            if (!isRenderedOnConfigurationChange) {
                InAppInstanceProvider.getControllerForInstance(sdkInstance).onInAppShown(activity, campaignPayload)
            }
        }
    }

    /**
     * Removes the in-app of [inAppConfigMeta] ([inAppView], else its container on the current
     * activity) and releases what it held. False when it isn't on screen.
     */
    fun dismissInApp(context: Context, inAppConfigMeta: InAppConfigMeta, inAppView: View? = null): Boolean {
        sdkInstance.logger.log { "$tag dismissInApp() : ${inAppConfigMeta.campaignId}" }
        val view = inAppView ?: InAppModuleManager.activity?.window?.decorView
            ?.findViewById(inAppConfigMeta.containerId)
        if (view?.parent == null) {
            sdkInstance.logger.log { "$tag dismissInApp() : in-app not on screen" }
            return false
        }
        runOnMainThread {
            (view.parent as? ViewGroup)?.removeView(view)
            onInAppRemoved(context, inAppConfigMeta, view)
        }
        return true
    }

    /**
     * Takes the in-app off [activity] before it is drawn again in the new orientation; what it
     * holds for being shown again (the rotation cache) stays.
     */
    fun dismissOnConfigurationChange(activity: Activity, inAppMeta: InAppConfigMeta) {
        sdkInstance.logger.log { "$tag dismissOnConfigurationChange() : ${inAppMeta.campaignId}" }
        val activityName = activity.javaClass.name
        removeAutoDismissRunnable(activityName, inAppMeta.campaignId)
        runOnMainThread {
            val view = activity.window.decorView.findViewById<View>(inAppMeta.containerId)
            (view?.parent as? ViewGroup)?.removeView(view)
            val position = getNudgePosition(inAppMeta)
            if (position == null) {
                InAppModuleManager.updateInAppVisibility(false)
            } else {
                InAppModuleManager.removeVisibleNudgePosition(position, activityName)
                InAppInstanceProvider.getCacheForInstance(sdkInstance)
                    .removeVisibleNonIntrusiveNudge(inAppMeta.campaignId, activityName)
            }
        }
    }

    fun removeAutoDismissRunnable(activityName: String, campaignId: String) {
        val runnables = autoDismissCache[activityName] ?: return
        synchronized(runnables) {
            runnables.filter { it.campaignId == campaignId }.forEach {
                mainThreadHandler.removeCallbacks(it.dismissRunnable)
                runnables.remove(it)
            }
        }
    }

    fun clearAutoDismissCacheForActivity(activity: Activity) {
        sdkInstance.logger.log { "$tag clearAutoDismissCacheForActivity() : ${activity.javaClass.name}" }
        val runnables = autoDismissCache.remove(activity.javaClass.name) ?: return
        synchronized(runnables) {
            runnables.forEach { mainThreadHandler.removeCallbacks(it.dismissRunnable) }
        }
    }

    /**
     * After the payload's dismiss interval (seconds; 0 or less is none) the in-app is removed and
     * reported as auto-dismissed, unless it was closed before.
     */
    private fun autoDismissInAppIfRequired(root: FrameLayout, view: View, payload: CampaignPayload, activity: Activity) {
        if (payload.dismissInterval <= 0) return
        val activityName = activity.javaClass.name
        val runnable = Runnable {
            removeAutoDismissRunnable(activityName, payload.campaignId)
            if (root.indexOfChild(view) == -1) {
                sdkInstance.logger.log { "$tag autoDismissInAppIfRequired() : in-app was closed before being auto dismissed" }
                return@Runnable
            }
            val inAppConfigMeta = payload.toInAppConfigMeta(sdkInstance)
            if (dismissInApp(activity.applicationContext, inAppConfigMeta, view)) {
                trackAutoDismiss(activity.applicationContext, sdkInstance, inAppConfigMeta, ATTR_VAL_AUTO_DISMISS)
            }
        }
        autoDismissCache.getOrPut(activityName) { Collections.synchronizedSet(mutableSetOf()) }
            .add(AutoDismissCache(payload.campaignId, runnable))
        mainThreadHandler.postDelayed(runnable, payload.dismissInterval * 1000)
    }

    private fun onInAppRemoved(context: Context, inAppConfigMeta: InAppConfigMeta, view: View) {
        // A nudge's position is released on the activity that its view was built with (on going
        // to background the module has already cleared the current one).
        val activityName = (view.context as? Activity)?.javaClass?.name ?: InAppModuleManager.currentActivityName
        if (getNudgePosition(inAppConfigMeta) != null) {
            if (activityName != null) removeNonIntrusiveNudgeFromCache(sdkInstance, inAppConfigMeta, activityName)
        } else {
            InAppModuleManager.updateInAppVisibility(false)
            ConfigurationChangeHandler.getInstance().clearGeneralInAppFromConfigCache()
        }
        handleDismissForTV(context, sdkInstance, inAppConfigMeta.campaignId)
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .notifyLifecycleChange(inAppConfigMeta, LifecycleType.DISMISS)
    }

    private fun getNudgePosition(inAppConfigMeta: InAppConfigMeta) = when (inAppConfigMeta) {
        is NudgeConfigMeta -> inAppConfigMeta.position
        is HtmlNudgeConfigMeta -> inAppConfigMeta.position
        else -> null
    }

    /**
     * An in-app that won't be shown releases its armed push-to-in-app, and a nudge gives its
     * position and campaign back for the next one.
     */
    private fun releaseUnshown(payload: CampaignPayload) {
        PushToInAppEventTriggerHandler(sdkInstance).releaseActivePushToInAppIfMatches(payload.campaignId)
        val position = when (payload) {
            is NativeCampaignPayload -> if (payload.isNudgeCampaign()) payload.position else return
            is HtmlNudgeCampaignPayload -> payload.position
            else -> return
        }
        removeProcessingNudgeFromCache(sdkInstance, position, payload.campaignId)
    }

    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainThreadHandler.post(block)
    }
}
