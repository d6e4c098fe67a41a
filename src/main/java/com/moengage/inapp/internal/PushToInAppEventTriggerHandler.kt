package com.moengage.inapp.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.enums.LifecycleType
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.pushtoinapp.ActivePushToInApp
import com.moengage.inapp.internal.repository.InAppCache
import com.moengage.inapp.internal.repository.InAppGlobalCache
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Tracks the single active Push-To-InApp descriptor in the instance cache, and decides which
 * in-apps it blocks or dismisses.
 */
internal class PushToInAppEventTriggerHandler(
    private val sdkInstance: SdkInstance
) {

    private val tag = "InApp_10.3.0_PushToInAppEventTriggerHandler"


    @VisibleForTesting
    internal fun handlePushToInAppCampaignBatch(eligibleCampaigns: Map<InAppCampaign, Event>) {
        // An empty batch returns before anything is logged or the cache is read.
        if (eligibleCampaigns.isEmpty()) {
            return
        }

        sdkInstance.logger.log { "$tag handlePushToInAppCampaignBatch() : " }

        val inAppCache = InAppInstanceProvider.getCacheForInstance(sdkInstance)

        val pushToInAppCampaignIds = collectPushToInAppCampaignIds(inAppCache)
        // Without any cached Push-To-InApp campaigns, no descriptor can be built, so the active
        // slot is left untouched.
        if (pushToInAppCampaignIds.isEmpty()) {
            sdkInstance.logger.log { "$tag handlePushToInAppCampaignBatch() : no Push-To-InApp campaigns in cache" }
            return
        }

        // The first key in the map's iteration order that is also a Push-To-InApp wins, and the
        // other eligible campaigns in the batch are ignored.
        val selectedCampaign = eligibleCampaigns.keys.find { campaign ->
            // Filter if current campaign is absent in push-to-inapp cache.
            pushToInAppCampaignIds.contains(campaign.campaignMeta.campaignId)
        } ?: run {
            sdkInstance.logger.log {
                "$tag handlePushToInAppCampaignBatch() : no eligible Push-To-InApp remains after filtering"
            }
            return
        }

        val descriptor = ActivePushToInApp(
            campaignId = selectedCampaign.campaignMeta.campaignId,
            templateType = selectedCampaign.campaignMeta.templateType,
            position = selectedCampaign.campaignMeta.position,
            sourcePushCampaignId = getSourcePushId(inAppCache, selectedCampaign.campaignMeta.campaignId)
        )

        // Arms only when no Push-To-InApp is already active, so an armed campaign is never
        // replaced here; armed is false when the slot was already taken.
        val armed = inAppCache.activePushToInApp.compareAndSet(null, descriptor)
        sdkInstance.logger.log {
            "$tag handlePushToInAppCampaignBatch() : descriptor=$descriptor, armed=$armed"
        }
    }

    /**
     * Resolves which currently-visible campaigns must be dismissed to make room for an incoming
     * Push-To-InApp [incomingCampaign] about to be shown.
     *
     * - Returns an empty list when [incomingCampaign] is not a Push-To-InApp campaign.
     * - Any failure is caught and gracefully returns an empty list,
     *   so the current inApp isn't affected by this logic.
     */
    internal fun getCampaignsToDismissForIncoming(
        context: Context,
        incomingCampaign: InAppCampaign
    ): List<InAppConfigMeta> {
        return try {
            val inAppCache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
            // Only Push-To-InApp campaigns dismiss others; for every other incoming campaign the
            // visible in-apps stay.
            if (findPushToInAppCampaign(inAppCache, incomingCampaign.campaignMeta.campaignId) == null) {
                return emptyList()
            }

            val visibleMetas = InAppGlobalCache.getAllVisibleInAppForInstance(sdkInstance)
            // With nothing visible, there is nothing to dismiss and the repository is never
            // queried.
            if (visibleMetas.isEmpty()) {
                return emptyList()
            }

            val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val visibleSlots = visibleMetas.map { (id, meta) ->
                val templateType: String
                val position: InAppPosition?
                repository.getInAppCampaignById(id).let { campaign ->
                    templateType = campaign?.campaignMeta?.templateType ?: meta.templateType
                    position = campaign?.campaignMeta?.position
                }
                ActivePushToInApp(campaignId = id, templateType = templateType, position = position)
            }

            // The incoming campaign's own id is excluded, so a campaign already visible is never
            // dismissed to make room for itself.
            val idsToDismiss = campaignsToDismissForIncomingPushToInApp(incomingCampaign, visibleSlots)
            if (idsToDismiss.isEmpty()) {
                return emptyList()
            }
            sdkInstance.logger.log {
                "$tag getCampaignsToDismissForIncoming() : incoming=${incomingCampaign.campaignMeta.campaignId}, toDismiss=$idsToDismiss"
            }

            // Map back configMeta
            visibleMetas.filterKeys { it in idsToDismiss }.values.toList()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getCampaignsToDismissForIncoming() : " }
            // Gracefully catch error and keep current inAppVisible.
            emptyList()
        }
    }

    /**
     * Returns the [ActivePushToInApp] that should block [inAppCampaign] from showing
     */
    internal fun getBlockingPushToInApp(
        inAppCampaign: InAppCampaign
    ): ActivePushToInApp? {
        // Both a failure and an empty slot resolve to null, so nothing is blocked.
        val active = try {
            // If the cache is broken, we do not block.
            InAppInstanceProvider.getCacheForInstance(sdkInstance).activePushToInApp.get()
        } catch (e: Throwable) {
            return null
        } ?: return null
        // A valid descriptor has an id and a template
        if (active.campaignId.isBlank() || active.templateType.isBlank()) {
            return null
        }
        // This in-app is itself the armed Push-To-InApp
        if (active.campaignId == inAppCampaign.campaignMeta.campaignId) {
            return null
        }
        // Whether the two conflict is decided by the active descriptor from the campaign's
        // template type and position.
        return if (active.conflictsWith(
                inAppCampaign.campaignMeta.templateType,
                inAppCampaign.campaignMeta.position
            )
        ) {
            active
        } else {
            null
        }
    }

    /**
     * Releases the active Push-To-InApp when it is dismissed
     * and
     * swaps in the Push-To-InApp campaign that is shown.
     * [LifecycleType] [lifecycleType] dismissed/shown.
     */
    internal fun updateActivePushToInAppOnLifecycle(
        inAppConfigMeta: InAppConfigMeta,
        lifecycleType: LifecycleType
    ) {
        try {
            val inAppCache: InAppCache =
                InAppInstanceProvider.getCacheForInstance(sdkInstance)

            when (lifecycleType) {
                LifecycleType.DISMISS -> {
                    // The descriptor is cleared only when the dismissed campaign is the one that
                    // is armed; other dismissals leave it set.
                    val released = releaseActivePushToInAppIfMatches(inAppConfigMeta.campaignId)
                    sdkInstance.logger.log { "$tag updateActivePushToInAppOnLifecycle() : DISMISS ${inAppConfigMeta.campaignId}, released=$released" }
                }

                LifecycleType.SHOWN -> {
                    // Get the InAppCampaign from cache (payload present)
                    val shownCampaign =
                        findPushToInAppCampaign(inAppCache, inAppConfigMeta.campaignId)
                            ?: return
                    val descriptor = ActivePushToInApp(
                        campaignId = shownCampaign.campaignMeta.campaignId,
                        templateType = shownCampaign.campaignMeta.templateType,
                        position = shownCampaign.campaignMeta.position,
                        sourcePushCampaignId = getSourcePushId(inAppCache, shownCampaign.campaignMeta.campaignId)
                    )
                    // This overwrites unconditionally, unlike the batch arming, so a shown
                    // Push-To-InApp replaces whatever descriptor was armed before.
                    inAppCache.activePushToInApp.set(descriptor)
                    sdkInstance.logger.log { "$tag updateActivePushToInAppOnLifecycle() : SHOWN swapped campaign=$descriptor" }
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag updateActivePushToInAppOnLifecycle() : " }
        }
    }

    /**
     * Clear the armed Push-To-InApp when the dismissed campaign is currently the active Push-To-InApp.
     *
     * @return true if the active Push-To-InApp was cleared.
     */
    internal fun releaseActivePushToInAppIfMatches(campaignId: String): Boolean {
        val active = InAppInstanceProvider.getCacheForInstance(sdkInstance).activePushToInApp
        val current = active.get() ?: return false
        if (current.campaignId != campaignId) {
            return false
        }

        // Clears only if the slot still holds current. If another descriptor was stored after the
        // read, this returns false and leaves that descriptor in place.
        return active.compareAndSet(current, null)
    }

    /**
     * Collects every campaign id that lives inside the cache's
     * [InAppCache.pushToInAppCampaigns] map.
     */
    private fun collectPushToInAppCampaignIds(cache: InAppCache): Set<String> {
        // Ids are deduplicated, so a campaign listed under several push ids counts once.
        return cache.pushToInAppCampaigns.values.asSequence()
            .flatten()
            .map { it.campaignMeta.campaignId }
            .toSet()
    }

    /**
     * For a Push-To-InApp [incomingInAppCampaign], returns the subset of [inAppVisibleCampaignSlots] that
     * must be dismissed in order to show the incoming campaign.
     */
    @VisibleForTesting
    internal fun campaignsToDismissForIncomingPushToInApp(
        incomingInAppCampaign: InAppCampaign,
        inAppVisibleCampaignSlots: Collection<ActivePushToInApp>
    ): Set<String> {
        if (inAppVisibleCampaignSlots.isEmpty()) {
            return emptySet()
        }
        val incomingCampaignId = incomingInAppCampaign.campaignMeta.campaignId

        return inAppVisibleCampaignSlots.asSequence()
            .filter { it.campaignId != incomingCampaignId }
            .filter {
                it.conflictsWith(
                    incomingInAppCampaign.campaignMeta.templateType,
                    incomingInAppCampaign.campaignMeta.position
                )
            }.map { it.campaignId }.toSet()
    }

    /**
     * Looks up a Push-To-InApp [InAppCampaign] by [campaignId] in the cache's
     * [InAppCache.pushToInAppCampaigns].
     */
    private fun findPushToInAppCampaign(
        inAppCache: InAppCache,
        campaignId: String
    ): InAppCampaign? {
        return inAppCache.pushToInAppCampaigns.values.asSequence()
            .flatten()
            .find { it.campaignMeta.campaignId == campaignId }
    }

    /**
     * Returns the Push-ID (map key) for the list in [InAppCache.pushToInAppCampaigns] that contains
     * [campaignId] as one of its elements, or null if no such list exists.
     */
    private fun getSourcePushId(inAppCache: InAppCache, campaignId: String): String? {
        // If the campaign id appears under several push ids, the first entry in the map's
        // iteration order decides the result. The result is null when no list contains the id.
        return inAppCache.pushToInAppCampaigns.entries.find { entry ->
            entry.value.any { it.campaignMeta.campaignId == campaignId }
        }?.key
    }
}
