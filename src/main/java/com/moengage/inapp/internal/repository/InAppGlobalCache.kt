/*
 * A process-wide cache of which in-app campaigns are on screen. It holds nudges grouped by
 * activity name, the last general campaign, and, on TV only, each visible campaign's view.
 * addLastShownNudge and removeLastShownNudge both read InAppModuleManager.currentActivityName at
 * call time, so a removal finds its nudge only if the activity name is unchanged since the add.
 * getAllVisibleInAppForInstance merges the general campaign and the current activity's nudges for
 * one SDK instance, keyed by campaign id.
 */
package com.moengage.inapp.internal.repository

import android.content.Context
import android.view.View
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.isTelevision
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * @suppress
 */
internal object InAppGlobalCache {

    /**
     * Map with key: mapOf<$activityName, List<NudgeConfigMeta>>
     */
    internal val lastShownNudges = ConcurrentHashMap<String?, MutableList<InAppConfigMeta>>()

    /**
     * This is used to map campaign id to their current view instance. This is meant to be used on TV.
     */
    val visibleCampaignsView: MutableMap<String, View> =
        Collections.synchronizedMap(LinkedHashMap())

    /**
     * Shared by all SDK instances, so readers must filter by instanceId, as
     * getAllVisibleInAppForInstance does.
     */
    var lastShownGeneralCampaign: InAppConfigMeta? = null

    private val tag = "${MODULE_TAG}InAppGlobalCache"

    fun cacheVisibleCampaignViewIfRequired(
        sdkInstance: SdkInstance,
        context: Context,
        campaignId: String,
        view: View
    ) {
        sdkInstance.logger.log { "$tag cacheVisibleCampaignViewInRequired() : " }
        // Views are stored only on television devices; elsewhere the map is left untouched. A
        // repeated campaign id replaces the earlier view.
        if (!context.isTelevision()) {
            sdkInstance.logger.log { "$tag cacheVisibleCampaignViewInRequired() : platform type is not tv" }
            return
        }
        visibleCampaignsView[campaignId] = view
    }

    fun getAllVisibleInAppForInstance(
        sdkInstance: SdkInstance,
        activityName: String? = InAppModuleManager.currentActivityName
    ): Map<String, InAppConfigMeta> {
        sdkInstance.logger.log { "$tag getAllVisibleInAppForInstance() : " }

        // Insertion order puts the general campaign first; a nudge with the same campaign id
        // replaces its value but keeps that first position.
        val visibleInAppConfigMeta = LinkedHashMap<String, InAppConfigMeta>()

        lastShownGeneralCampaign?.let {
            if (it.instanceId == sdkInstance.instanceMeta.instanceId) {
                visibleInAppConfigMeta[it.campaignId] = it
            }
        }
        // Only nudges cached under the activity name (default: the current one) count. For example,
        // with two instance-A nudges and one instance-B nudge there, a call for A adds two entries.
        lastShownNudges[activityName]?.forEach {
            if (it.instanceId == sdkInstance.instanceMeta.instanceId) {
                visibleInAppConfigMeta[it.campaignId] = it
            }
        }
        sdkInstance.logger.log { "$tag getAllVisibleInAppForInstance() : visible campaigns $visibleInAppConfigMeta" }

        return visibleInAppConfigMeta
    }

    /**
     * Store the recently shown nudge for the corresponding [Activity] name in the internal cache.
     */
    fun addLastShownNudge(nudgeConfigMeta: InAppConfigMeta) {
        val activityName = InAppModuleManager.currentActivityName
        Logger.print { "$tag addLastShownNudge() : Added Last Shown Nudge to cache, Activity: $activityName , Nudge: $nudgeConfigMeta" }
        // getOrPut creates the list on an activity's first nudge, and the same nudge added twice
        // is stored twice.
        lastShownNudges.getOrPut(activityName) { ArrayList() }.add(nudgeConfigMeta)
    }

    /**
     * Remove the nudge from last shown nudge cache.
     */
    fun removeLastShownNudge(nudgeConfigMeta: InAppConfigMeta) {
        val activityName = InAppModuleManager.currentActivityName
        Logger.print { "$tag removeLastShownNudge() : Removed Last Shown Nudge from cache, Activity: $activityName , Nudge: $nudgeConfigMeta" }
        // Drops only the first equal entry, and does nothing if no list exists for this activity;
        // an emptied list stays in the map.
        lastShownNudges[activityName]?.remove(nudgeConfigMeta)
    }
}
