/*
 * Picks an eligible embedded campaign, fetches its payload and builds its native view, returning a
 * NudgeResult that is false on any failure. getSuitableNudge reserves the chosen campaign id in
 * the controller's visibleOrProcessingNudge set under a file-level lock, so concurrent callers
 * skip that campaign. getNudge then releases the reservation on each later failure path,
 * exceptions included. HTML payloads are rejected, so a successful result always carries a
 * NativeCampaignPayload together with its view.
 */
package com.moengage.inapp.internal

import android.content.Context
import androidx.annotation.WorkerThread
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.getDeviceType
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Nudge
import com.moengage.inapp.internal.model.NudgeResult
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.network.CampaignRequest

// Guards selection of a nudge campaign so the same campaign is not picked twice concurrently.
private val lock = Any()

/**
 * Core handler for selecting, validating, and rendering eligible in-app nudges at runtime.
 */
internal class NudgeHandler {

    private val tag = "InApp_5.2.1_NudgeHandler"

    /**
     * Generates the most suitable nudge for the user based on current state, eligibility, and config.
     */
    @WorkerThread
    fun getNudge(context: Context): NudgeResult {
        // Declared outside try so that the catch block can release the reservation if a campaign
        // was already chosen.
        var currentCampaign: InAppCampaign? = null
        return try {
            val inAppController = InAppController.getInstance()
            // No nudge is attempted until the in-app sync is done, or while the module is
            // disabled; no reservation exists yet, so these returns need no cleanup.
            if (!inAppController.isInAppSynced()) {
                Logger.v("$tag getNudge() : Cannot show nudge. Api Sync is pending.")
                return NudgeResult(false)
            }
            val sdkConfig = SdkConfig.getConfig()
            val repository = Injection.getRepository(context, sdkConfig)
            if (!repository.isModuleEnabled()) {
                Logger.v("$tag getNudge() : InApp Module is disabled. Cannot show in-app.")
                return NudgeResult(false)
            }

            // From here on, the campaign id sits in visibleOrProcessingNudge, and each early
            // return below removes it.
            currentCampaign = getSuitableNudge(context)
            if (currentCampaign == null) {
                Logger.v("$tag getNudge() : No valid campaign found.")
                return NudgeResult(false)
            }

            Logger.v("$tag getNudge() : Suitable campaign: $currentCampaign")
            val baseRequest = repository.baseRequest()
            // The request carries the campaign's id, context and type, plus the current activity
            // name and device type; the persistent delivery flag is passed alongside it.
            val campaignPayload = repository.fetchCampaignPayload(
                CampaignRequest(
                    baseRequest,
                    currentCampaign.campaignMeta.campaignId,
                    inAppController.currentActivityName,
                    MoEHelper.getInstance(context).appContext,
                    currentCampaign.campaignMeta.campaignContext,
                    getDeviceType(context),
                    currentCampaign.campaignMeta.inAppType
                ),
                currentCampaign.campaignMeta.deliveryControl.persistent
            )

            // A missing payload or an HTML campaign cannot become a nudge, so the reservation is
            // dropped and a false result is returned.
            if (campaignPayload == null || campaignPayload.inAppType == InAppType.HTML) {
                inAppController.visibleOrProcessingNudge.remove(currentCampaign.campaignMeta.campaignId)
                return NudgeResult(false)
            }

            val inAppView = inAppController.buildInApp(
                campaignPayload,
                ViewCreationMeta(
                    InAppUtils.getScreenDimension(context),
                    InAppUtils.getStatusBarHeight(context)
                )
            )

            // View building failed, so the campaign id is released for a later attempt.
            if (inAppView == null) {
                inAppController.visibleOrProcessingNudge.remove(currentCampaign.campaignMeta.campaignId)
                return NudgeResult(false)
            }

            // The id stays in visibleOrProcessingNudge on success. Any non-HTML payload is cast to
            // NativeCampaignPayload, and a failed cast lands in the catch block, which releases
            // the reservation.
            return NudgeResult(true, Nudge(campaignPayload as NativeCampaignPayload, inAppView))
        } catch (e: Exception) {
            Logger.e("$tag getNudge() : ", e)
            // currentCampaign is still null if the failure came before selection, and in that case
            // nothing is removed.
            currentCampaign?.let { InAppController.getInstance().removeProcessingNudge(it.campaignMeta.campaignId) }
            NudgeResult(false)
        }
    }

    /**
     * Retrieves the most suitable nudge campaign currently eligible for rendering.
     */
    private fun getSuitableNudge(context: Context): InAppCampaign? {
        // Filtering and reserving happen under one lock, so two threads cannot both pick the same
        // campaign id.
        synchronized(lock) {
            Logger.v("$tag getSuitableNudge(): ")
            val sdkConfig = SdkConfig.getConfig()
            val repository = Injection.getRepository(context, sdkConfig)
            val embeddedCampaigns = repository.getEmbeddedCampaigns()
            if (embeddedCampaigns.isEmpty())
                return null
            // Campaigns already reserved are excluded: with ids A and B where A is reserved, only
            // B is evaluated.
            val filteredCampaigns = embeddedCampaigns.filter {
                !InAppController.getInstance().visibleOrProcessingNudge.contains(it.campaignMeta.campaignId)
            }
            // The evaluator chooses from the remaining campaigns using the global state, the app
            // context and the current orientation. It returns null when none qualifies, and in
            // that case nothing is reserved.
            return InAppEvaluator().getEligibleCampaignFromList(
                filteredCampaigns,
                repository.getGlobalState(),
                MoEHelper.getInstance(context).appContext,
                getCurrentOrientation(context)
            )?.also {
                InAppController.getInstance()
                    .visibleOrProcessingNudge.add(it.campaignMeta.campaignId)
                Logger.v("$tag getSuitableNudge(): ${it.campaignMeta.campaignId}")
            }
        }
    }
}
