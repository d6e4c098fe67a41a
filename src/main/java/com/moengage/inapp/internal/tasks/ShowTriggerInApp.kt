package com.moengage.inapp.internal.tasks

import android.content.Context
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.SdkConfig
import com.moengage.core.internal.data.events.transformEventAttributesForEvaluationPackage
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.internal.utils.getDeviceType
import com.moengage.evaluator.ConditionEvaluator
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_SELF_HANDLED
import com.moengage.inapp.internal.InAppController
import com.moengage.inapp.internal.InAppEvaluator
import com.moengage.inapp.internal.InAppUtils
import com.moengage.inapp.internal.Injection
import com.moengage.inapp.internal.canShowInApp
import com.moengage.inapp.internal.getCurrentOrientation
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.TriggerRequestMeta
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.meta.Trigger
import com.moengage.inapp.internal.model.network.CampaignRequest
import org.json.JSONObject
import java.util.ArrayList

/**
 * This class is responsible to show in-apps when an event is tracked
 * all cached in-apps for the event are checked for a filter condition that can match the event attributes.
 * i.e. trigger condition
 *       - If event attribute matches with filter : evaluate and show the in-apps if eligible
 * If there are more than one campaign matching the conditions then the most relevant in-app will be shown.
 *
 * Before the campaign is shown, the payload for the campaign is fetched. If successfully fetched
 * the campaign is displayed
 *
 * @param context : application context
 * @param event : event that was tracked
 */
internal class ShowTriggerInApp(private val context: Context, private val event: Event) {

    private val tag = "InApp_5.2.1_ShowTriggerInApp"

    /**
     * Steps run in order: gate, check the trigger-event name, load campaigns, filter by attribute
     * condition, pick one eligible campaign, fetch its payload, then dispatch. Any step that finds
     * nothing returns, and exceptions are only logged.
     */
    internal fun show() {
        try {
            Logger.v("$tag show() : $event")
            val repository = Injection.getRepository(context, SdkConfig.getConfig())
            val controller = InAppController.getInstance()
            // 1st sanity task
            if (!context.canShowInApp()) {
                return
            }
            InAppUtils.logCurrentInAppState(context)

            // 2nd sanity task
            val evaluator = InAppEvaluator()
            // The cached set of trigger-event names is checked first, so an event that triggers
            // nothing returns before campaigns are loaded for it.
            if (!repository.getCache().getTriggerEvents().contains(event.name)) {
                Logger.v("$tag show() : Given event is not a trigger event, event name: ${event.name}")
                return
            }
            val campaignsForTrigger = repository.getCampaignsForEvent(event.name)
            // The event name is listed as a trigger but no campaign is stored for it, so there is
            // nothing to evaluate.
            if (campaignsForTrigger.isEmpty()) {
                Logger.v("$tag show() : No campaign for given event, This is strange.")
                return
            }

            // 3rd sanity tasks filter the campaigns based on condition
            val filteredCampaigns = ArrayList<InAppCampaign>()
            for (campaign in campaignsForTrigger) {
                val eventAttributes = event.attributes
                val transformed = transformEventAttributesForEvaluationPackage(eventAttributes)
                val trigger = campaign.campaignMeta.trigger
                // A campaign with no trigger is never kept, even though a trigger without
                // condition attributes matches any event.
                if (trigger != null && trigger.evaluateCondition(transformed)) {
                    filteredCampaigns.add(campaign)
                }
            }
            if (filteredCampaigns.isEmpty()) {
                Logger.v("$tag show() : No campaign satisfies the filter condition.")
                return
            }

            // 4th sanity task find the most suitable campaign from list
            val inAppState = repository.getGlobalState()
            val suitableCampaign = evaluator.getEligibleCampaignFromList(
                filteredCampaigns,
                inAppState,
                MoEHelper.getInstance(context).getAppContext(),
                context.getCurrentOrientation()
            )
            if (suitableCampaign == null) {
                Logger.v("$tag show() : Did not find any suitable in-app")
                return
            }
            Logger.v("$tag show() : Suitable Campaign: $suitableCampaign")
            val baseRequest = repository.baseRequest()
            // The request also carries the event name, its transformed attributes and the current
            // ISO time. A null payload returns without logging.
            val campaignPayload =
                repository.fetchCampaignPayload(
                    CampaignRequest(
                        baseRequest,
                        suitableCampaign.campaignMeta.campaignId,
                        controller.getCurrentActivityName(),
                        MoEHelper.getInstance(context).getAppContext(),
                        TriggerRequestMeta(
                            event.name,
                            transformEventAttributesForEvaluationPackage(event.attributes),
                            MoEUtils.currentISOTime()
                        ),
                        suitableCampaign.campaignMeta.campaignContext,
                        context.getDeviceType(),
                        suitableCampaign.campaignMeta.inAppType
                    ), suitableCampaign.campaignMeta.deliveryControl.persistent
                ) ?: return
            Logger.v("$tag show() : Found campaign eligible for display, will try and show campaignId: ${campaignPayload.campaignId}")
            // The payload's template type decides the route: self-handled payloads go to the
            // listener and all others are rendered. Because the literal is on the left, a null
            // type falls through to rendering.
            if (IN_APP_TEMPLATE_TYPE_SELF_HANDLED == campaignPayload.templateType) {
                InAppController.getInstance().onSelfHandledAvailable(campaignPayload as NativeCampaignPayload)
            } else {
                controller.buildAndShowInApp(context, suitableCampaign, campaignPayload)
            }
        } catch (exception: Exception) {
            Logger.e("$tag show() : ", exception)
        }
    }

    /**
     * Evaluates the primary condition of the trigger against the transformed event attributes.
     * A trigger without condition attributes is always satisfied.
     */
    private fun Trigger.evaluateCondition(eventAttributesTransformed: JSONObject): Boolean {
        var result = false
        try {
            Logger.v("$tag execute() : Attribute JSON for evaluation $eventAttributesTransformed")
            val primaryCondition = this.primaryCondition
            // Null or empty condition attributes mean there is no filter, so the event matches
            // whatever its attributes are.
            if (primaryCondition.attributes == null || primaryCondition.attributes.length() == 0) {
                return true
            }
            result = ConditionEvaluator(
                primaryCondition.attributes,
                eventAttributesTransformed
            ).evaluate()
        } catch (e: Exception) {
            Logger.e("$tag evaluateCondition() : ", e)
        }
        Logger.v("$tag evaluateCondition() : Evaluation result: $result")
        return result
    }
}
