/*
 * Picks at most one general in-app campaign from the cached set and hands it to the controller to
 * display. show() runs a chain of checks in order: whether in-apps can be shown, whether any
 * general campaigns are cached, which campaign the evaluator finds eligible, and whether a payload
 * can be fetched for it. A failed check ends the run quietly. Any Exception thrown along the way
 * is caught and logged rather than passed to the caller.
 */
package com.moengage.inapp.internal.tasks

import android.content.Context
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.getDeviceType
import com.moengage.inapp.internal.InAppController
import com.moengage.inapp.internal.InAppEvaluator
import com.moengage.inapp.internal.InAppUtils
import com.moengage.inapp.internal.Injection
import com.moengage.inapp.internal.canShowInApp
import com.moengage.inapp.internal.getCurrentOrientation
import com.moengage.inapp.internal.model.network.CampaignRequest

/**
 * This class shows any one general in-app only from the set of
 * eligible campaigns. If there are no eligible campaigns nothing will be shown
 *
 * @param context android context used for showing in-apps
 */
internal class ShowGeneralInApp(private val context: Context) {

    /**
     * Prefix for every log line written by this class.
     */
    private val tag = "InApp_5.2.1_ShowInApp"

    internal fun show() {
        try {
            val controller = InAppController.getInstance()
            Logger.v("$tag show() : started execution")
            // Checked before the repository is fetched, so nothing else happens when in-apps
            // cannot be shown right now.
            if (!context.canShowInApp()) {
                return
            }
            val repository = Injection.getRepository(context, SdkConfig.getConfig())
            InAppUtils.logCurrentInAppState(context)
            val generalCampaigns =
                repository.getCache().getGeneralCampaign()
            // An empty cache ends the run here, before any evaluator is created.
            if (generalCampaigns.isEmpty()) {
                Logger.v("$tag show() : No active campaigns to show")
                return
            }
            val evaluator = InAppEvaluator()
            // The evaluator weighs the candidates against the global in-app state, the app context
            // and the current screen orientation. A null result returns without a log line, unlike
            // the empty-cache case above.
            val suitableInApp = evaluator.getEligibleCampaignFromList(
                generalCampaigns,
                repository.getGlobalState(),
                MoEHelper.getInstance(context).getAppContext(),
                context.getCurrentOrientation()
            ) ?: return
            Logger.v("$tag show() : Eligible campaign found: $suitableInApp")
            val baseRequest = repository.baseRequest()
            val campaignId = suitableInApp.campaignMeta.campaignId
            val activityName = controller.getCurrentActivityName()
            // This is the same app-context value that was given to the evaluator above; it is sent
            // again as the device attributes of the request.
            val deviceAttributes = MoEHelper.getInstance(context).getAppContext()
            val campaignContext = suitableInApp.campaignMeta.campaignContext
            val deviceType = context.getDeviceType()
            // The request uses the chosen campaign's id, context and in-app type. The campaign's
            // persistent delivery flag is passed beside the request rather than inside it.
            val campaignPayload =
                repository.fetchCampaignPayload(
                    CampaignRequest(
                        baseRequest,
                        campaignId,
                        activityName,
                        deviceAttributes,
                        campaignContext,
                        deviceType,
                        suitableInApp.campaignMeta.inAppType
                    ),
                        suitableInApp.campaignMeta.deliveryControl.persistent
                )
            // A null result means no payload could be obtained, so there is nothing to build.
            if (campaignPayload == null) {
                Logger.v("$tag show() : Campaign Payload is empty. Cannot show campaign.")
                return
            }
            // Both the campaign meta and the fetched payload are passed, so the controller has the
            // delivery rules as well as the content.
            controller.buildAndShowInApp(context, suitableInApp, campaignPayload)
            Logger.v("$tag show() : execution complete")
        } catch (exception: Exception) {
            Logger.e("$tag show() : Exception ", exception)
        }
    }
}
