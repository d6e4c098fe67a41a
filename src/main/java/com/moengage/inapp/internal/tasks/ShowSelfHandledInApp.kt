/*
 * Finds at most one eligible self-handled in-app campaign and hands its payload to the controller
 * instead of drawing it. show() follows the same order as the general flow: check whether in-apps
 * can be shown, read the cached self-handled campaigns, let the evaluator pick one, then fetch its
 * payload. Each failed step returns early. The payload is cast to NativeCampaignPayload before
 * being passed on. Exceptions are caught and logged.
 */
package com.moengage.inapp.internal.tasks

import android.content.Context
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.getDeviceType
import com.moengage.inapp.internal.InAppController
import com.moengage.inapp.internal.InAppEvaluator
import com.moengage.inapp.internal.Injection
import com.moengage.inapp.internal.canShowInApp
import com.moengage.inapp.internal.getCurrentOrientation
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.network.CampaignRequest

internal class ShowSelfHandledInApp(private val context: Context) {

    /**
     * Prefix for every log line written by this class.
     */
    private val tag = "InApp_5.2.1_ShowSelfHandledInApp"

    internal fun show() {
        try {
            Logger.v("$tag show() : started execution")
            val controller = InAppController.getInstance()
            // The repository is fetched before the show check, so this lookup still happens when
            // in-apps cannot be shown.
            val repository = Injection.getRepository(context, SdkConfig.getConfig())

            // 1st sanity task is checking whether in-apps can be shown
            if (!context.canShowInApp()) {
                return
            }

            // 2nd sanity task is fetching campaigns
            val campaigns = repository.getCache().getSelfHandledCampaign()
            // An empty list ends the run before any evaluation is done.
            if (campaigns.isEmpty()) {
                Logger.v("$tag show() : No active campaigns to show")
                return
            }

            // 3rd sanity task is evaluating campaigns for self handled in-app only
            val evaluator = InAppEvaluator()
            // The evaluator weighs the candidates against the global state, the app context and
            // the current orientation. When no campaign qualifies, it returns without logging.
            val suitableInApp = evaluator.getEligibleCampaignFromList(
                campaigns,
                repository.getGlobalState(),
                MoEHelper.getInstance(context).getAppContext(),
                context.getCurrentOrientation()
            ) ?: return
            Logger.v("$tag show() : Eligible campaign found: $suitableInApp")

            // 4th sanity task is fetching the campaign payload
            val baseRequest = repository.baseRequest()
            // The request is built inline from the chosen campaign's meta. Its persistent delivery
            // flag goes alongside the request.
            val campaignPayload =
                repository.fetchCampaignPayload(
                        CampaignRequest(
                                baseRequest,
                                suitableInApp.campaignMeta.campaignId,
                                controller.getCurrentActivityName(),
                                MoEHelper.getInstance(context).getAppContext(),
                                suitableInApp.campaignMeta.campaignContext,
                                context.getDeviceType(),
                                suitableInApp.campaignMeta.inAppType
                        ),  suitableInApp.campaignMeta.deliveryControl.persistent
                )
            if (campaignPayload == null) {
                Logger.v("$tag show() : Campaign Payload is empty. Cannot show campaign.")
                return
            }
            // if payload is ok pass the campaign on as self handled
            controller.onSelfHandledAvailable(campaignPayload as NativeCampaignPayload)
            Logger.v("$tag show() : execution completion")
        } catch (ex: Exception) {
            // Errors are logged here and show() returns normally.
            Logger.e("$tag show() : ", ex)
        }
    }
}
