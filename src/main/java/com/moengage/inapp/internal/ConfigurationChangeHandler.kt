/*
 * Keeps in-apps on screen across a screen rotation by remembering which in-apps were last shown
 * and which activity and orientation were last seen. When saveLastInAppShownData runs, it stores
 * each campaign as a config meta in InAppGlobalCache: nudges go into a per-activity list and every
 * other type goes into a single general slot, while native payloads also go into a local map. On a
 * configuration change, onConfigurationChanged compares the current activity with the saved name
 * and orientation. If the same activity has rotated, it dismisses the cached in-apps and
 * re-renders them, and only then saves the new activity data. showInAppOnConfigurationChange
 * rebuilds each in-app if its orientation is supported and otherwise drops it from the caches. A
 * single shared instance is created lazily by the companion.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.view.View
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.postOnMainThread
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.configmeta.ConfigChangeMeta
import com.moengage.inapp.internal.model.configmeta.HtmlInAppConfigMeta
import com.moengage.inapp.internal.model.configmeta.HtmlNudgeConfigMeta
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.configmeta.NudgeConfigMeta
import com.moengage.inapp.internal.repository.InAppGlobalCache
import java.util.concurrent.ConcurrentHashMap

class ConfigurationChangeHandler private constructor() {
    private val tag = "InApp_8.8.0_ConfigurationChangeHandler"

    /**
     * Holds the last seen activity class name and orientation; hasOrientationChanged reads it and
     * updateActivityData writes it.
     */
    private val configChangeMeta = ConfigChangeMeta()

    /**
     * Payloads of the shown native in-apps by campaign id; a native in-app is built again from its
     * payload after a rotation, as an HTML one is from the payload in its config meta.
     */
    private val shownNativePayloads = ConcurrentHashMap<String, CampaignPayload>()

    /**
     * Handles the in-app when screen orientation changes
     */
    internal fun onConfigurationChanged(shouldDismissInApp: Boolean) {
        // The order below matters: the orientation check must read the data saved on the previous
        // call before updateActivityData overwrites it, or a rotation would never be detected.
        Logger.print { "$tag onConfigurationChanged() : $shouldDismissInApp " }
        // With no tracked activity, nothing is handled and the saved activity data stays as it is.
        val currentActivity = InAppModuleManager.activity ?: return
        handleInAppsOnOrientationChange(currentActivity, shouldDismissInApp)
        updateActivityData(currentActivity)
    }

    private fun hasOrientationChanged(activity: Activity): Boolean {
        // True only for the same activity class with a different orientation. For example, saved
        // orientation 1 (portrait) and current 2 (landscape) gives true. A different activity, or
        // a null name after clearData, gives false.
        return (activity.javaClass.name == configChangeMeta.activityName) &&
            (configChangeMeta.activityOrientation != activity.resources.configuration.orientation)
    }

    private fun updateActivityData(activity: Activity) {
        try {
            val currentActivityName = activity.javaClass.name
            // The name is replaced only when it differs, but the orientation is always refreshed.
            if (currentActivityName != configChangeMeta.activityName) {
                configChangeMeta.activityName = currentActivityName
            }
            configChangeMeta.activityOrientation = activity.resources.configuration.orientation

            Logger.print { "$tag updateActivityData() : configChangeMeta: configChangeMeta:[${configChangeMeta.activityName}, ${configChangeMeta.activityOrientation}]" }
        } catch (e: Throwable) {
            Logger.print(Logger.ERROR, e) { "$tag updateActivityData() : exception encountered, resetting data" }
            // A failure here also drops every cached campaign, so a later rotation cannot
            // re-render from stale data.
            clearLastSavedCampaignData()
        }
    }

    internal fun saveLastInAppShownData(
        campaignPayload: CampaignPayload,
        sdkInstance: SdkInstance,
    ) {
        try {
            sdkInstance.logger.log {
                "$tag saveLastInAppShownData() : Saving last in-app shown data: ${campaignPayload.campaignId} ${campaignPayload.inAppType.name}"
            }
            // This conversion may throw; the catch then clears all cached campaigns, not just this
            // one.
            val inAppConfigMeta = campaignPayload.toInAppConfigMeta(sdkInstance)
            if (campaignPayload is NativeCampaignPayload) shownNativePayloads[campaignPayload.campaignId] = campaignPayload
            // Nudges are added to a cache that can hold several of them. A general in-app replaces
            // whatever was in the single general slot, so only the latest one survives.
            if (inAppConfigMeta is NudgeConfigMeta || inAppConfigMeta is HtmlNudgeConfigMeta) {
                InAppGlobalCache.addLastShownNudge(inAppConfigMeta)
            } else {
                InAppGlobalCache.lastShownGeneralCampaign = inAppConfigMeta
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, e) {
                "$tag saveLastInAppShownData() : resetting"
            }
            clearLastSavedCampaignData()
        }
    }

    /**
     * Empties all three caches: the general slot, the nudges of every activity and the native
     * payloads.
     */
    private fun clearLastSavedCampaignData() {
        InAppGlobalCache.lastShownGeneralCampaign = null
        InAppGlobalCache.lastShownNudges.clear()
        shownNativePayloads.clear()
    }

    /**
     * Checks if the in-app is supported in the current orientation.
     *
     * Showing the in-app if it is dismissed for configuration change for the supported orientation
     */
    internal fun showInAppOnConfigurationChange(
        activity: Activity,
        sdkInstance: SdkInstance,
        inAppMeta: InAppConfigMeta,
    ) {
        sdkInstance.logger.log {
            "$tag showInAppOnConfigurationChange() : Will try to show in-app, ${InAppGlobalCache.lastShownGeneralCampaign}"
        }
        try {
            val viewHandler =
                InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler

            // Removing the auto-dismiss time runnable for the in-app campaign
            viewHandler.removeAutoDismissRunnable(activity.javaClass.name, inAppMeta.campaignId)

            if (canShowInAppInCurrentOrientation(
                    getCurrentOrientation(activity),
                    inAppMeta.supportedOrientations,
                )
            ) {
                // An HTML meta carries its own payload, while native ones come from
                // shownNativePayloads. If neither is found, nothing is shown and the caches are
                // left unchanged.
                val campaignPayload = (inAppMeta as? HtmlInAppConfigMeta)?.campaignPayload
                    ?: shownNativePayloads[inAppMeta.campaignId]
                if (campaignPayload != null) {
                    val inAppView: View? = viewHandler.buildInApp(
                        campaignPayload = campaignPayload,
                        viewCreationMeta = getViewCreationMeta(activity.applicationContext),
                    )
                    // The view is attached only if the activity is still the current one; a view
                    // that failed to build, or an activity that has since changed, falls through
                    // to cache removal.
                    if (inAppView != null &&
                        activity.javaClass.name == InAppModuleManager.currentActivityName
                    ) {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
                            .addInAppToViewHierarchy(
                                activity = activity,
                                inAppView = inAppView,
                                campaignPayload = campaignPayload,
                                isRenderedOnConfigurationChange = true,
                            )
                    } else {
                        // A failed re-render removes the campaign from the cache matching its
                        // type. Only a general in-app also resets the in-app visibility flag.
                        when (inAppMeta) {
                            is HtmlNudgeConfigMeta, is NudgeConfigMeta -> {
                                removeNudgeInAppFromConfigCache(inAppMeta)
                            }

                            else -> {
                                InAppModuleManager.updateInAppVisibility(false)
                                clearGeneralInAppFromConfigCache()
                            }
                        }
                    }
                }
            } else {
                sdkInstance.logger.log {
                    "$tag showInAppOnConfigurationChange() : ${inAppMeta.campaignId} is not supported in current orientation."
                }
                when (inAppMeta) {
                    is HtmlNudgeConfigMeta, is NudgeConfigMeta -> {
                        removeNudgeInAppFromConfigCache(inAppMeta)
                    }

                    else -> {
                        InAppModuleManager.updateInAppVisibility(false)
                        clearGeneralInAppFromConfigCache()
                    }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, e) {
                "$tag showInAppOnConfigurationChange() : "
            }
        }
    }

    /**
     * After this reset, hasOrientationChanged returns false until updateActivityData saves an
     * activity again.
     */
    internal fun clearData() {
        with(configChangeMeta) {
            activityName = null
            activityOrientation = -1
        }
    }

    internal fun clearGeneralInAppFromConfigCache() {
        Logger.print { "$tag clearGeneralInAppFromConfigCache(): Removing General InApp From Config Cache" }
        // The native payload is removed by the general campaign's id before the slot is cleared,
        // because the id is needed for that lookup.
        InAppGlobalCache.lastShownGeneralCampaign?.let { shownNativePayloads.remove(it.campaignId) }
        InAppGlobalCache.lastShownGeneralCampaign = null
    }

    internal fun removeNudgeInAppFromConfigCache(inAppConfigMeta: InAppConfigMeta) {
        try {
            Logger.print { "$tag clearNudgeInAppConfigCache(): Removing InApp, ${inAppConfigMeta.campaignId}" }
            shownNativePayloads.remove(inAppConfigMeta.campaignId)
            // The nudge list is looked up by the current activity name, not by any activity passed
            // in. Only the first nudge with a matching campaign id is removed.
            val nudgeList = InAppGlobalCache.lastShownNudges[
                InAppModuleManager.currentActivityName,
            ]
            nudgeList?.firstOrNull { nudge ->
                nudge.campaignId == inAppConfigMeta.campaignId
            }?.let {
                InAppGlobalCache.removeLastShownNudge(it)
            }
        } catch (e: Throwable) {
            Logger.print(Logger.ERROR, e) { "$tag clearNudgeInAppConfigCache():" }
        }
    }

    private fun dismissAndReRenderNudgeCampaignsIfRequired(
        activity: Activity,
        shouldDismissInApp: Boolean,
    ) {
        Logger.print { "$tag dismissAndReRenderNudgeCampaignsIfRequired() : Dismissing Nudge InApp campaigns & Clearing Cache, shouldDismissInApp: $shouldDismissInApp " }
        val activityName: String = activity.javaClass.name
        // When shouldDismissInApp is false, nudges are neither dismissed nor re-rendered here.
        if (shouldDismissInApp) {
            // A nudge whose instance is not found is skipped; the nudges after it are still handled.
            InAppGlobalCache.lastShownNudges[activityName]?.forEach { inAppMeta: InAppConfigMeta ->
                val sdkInstance = SdkInstanceManager.getInstanceForAppId(inAppMeta.instanceId) ?: return@forEach
                sdkInstance.logger.log {
                    "$tag dismissAndReRenderNudgeCampaignsIfRequired() : Dismissing Nudge:$inAppMeta"
                }

                InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
                    .dismissOnConfigurationChange(
                        activity = activity,
                        inAppMeta = inAppMeta,
                    )
                // The re-render is posted to the main thread as a separate task rather than run
                // inside this loop, after this nudge's view has been dismissed.
                postOnMainThread {
                    reRenderInApp(activity, sdkInstance, inAppMeta)
                }
            }
        }
    }

    private fun handleInAppsOnOrientationChange(
        currentActivity: Activity,
        shouldDismissInApp: Boolean,
    ) {
        Logger.print { "$tag handleInAppsOnOrientationChange() : Dismiss & Re-render InApp if required" }
        // Nudges are handled before the general in-app. If the orientation has not changed,
        // nothing is dismissed or re-rendered.
        if (hasOrientationChanged(currentActivity)) {
            Logger.print { "$tag handleInAppsOnOrientationChange() : Orientation of Activity is changed" }
            dismissAndReRenderNudgeCampaignsIfRequired(
                activity = currentActivity,
                shouldDismissInApp = shouldDismissInApp,
            )
            // A general in-app whose instance cannot be found is skipped.
            InAppGlobalCache.lastShownGeneralCampaign?.let { generalInApp ->
                SdkInstanceManager.getInstanceForAppId(generalInApp.instanceId)?.let { sdkInstance ->
                    if (shouldDismissInApp) {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
                            .dismissOnConfigurationChange(
                                activity = currentActivity,
                                inAppMeta = generalInApp,
                            )
                    }

                    // Unlike nudges, the general in-app is re-rendered even when
                    // shouldDismissInApp is false, and it runs right away instead of being posted.
                    reRenderInApp(currentActivity, sdkInstance, generalInApp)
                }
            }
        }
    }

    companion object {
        private var instance: ConfigurationChangeHandler? = null

        @JvmStatic
        fun clearInstance() {
            // The next getInstance call then builds a new handler with empty activity data and an
            // empty native payload map.
            instance = null
        }
        @JvmStatic
        fun getInstance(): ConfigurationChangeHandler = instance ?: synchronized(
            ConfigurationChangeHandler::class.java,
        ) {
            // The null check is repeated inside the lock so that two threads racing past the first
            // check still create only one handler.
            instance ?: ConfigurationChangeHandler().also { instance = it }
        }
    }
}
