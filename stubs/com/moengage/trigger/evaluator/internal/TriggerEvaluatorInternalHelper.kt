/*
 * Stand-in for the maker's trigger evaluator module, written from this library's calls. It matches
 * tracked events against each campaign's trigger JSON:
 *   {"primary_condition": {"included_filters": {"filters": [{"action_name": event, "attributes": condition}]}},
 *    "secondary_condition": {"included_filters": {...}, "wait_period": seconds}}      (secondary is optional)
 * The primary condition is met by an event that matches any of its filters (name equal, attributes
 * satisfying the condition, see ConditionEvaluator; an empty condition always matches). Without a
 * secondary condition the campaign is then eligible; with one, it becomes eligible when a matching
 * secondary event follows within wait_period, else it fails with SECONDARY_PATH_TIME_EXPIRED. Expired
 * campaigns are skipped. State is kept in memory per SDK instance and module.
 */
package com.moengage.trigger.evaluator.internal

import android.content.Context
import com.moengage.analytics.internal.events.transformEventAttributesForEvaluationPackage
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.evaluator.ConditionEvaluator
import com.moengage.trigger.evaluator.internal.models.CampaignEvaluationListener
import com.moengage.trigger.evaluator.internal.models.CampaignFailureReason
import com.moengage.trigger.evaluator.internal.models.CampaignModule
import com.moengage.trigger.evaluator.internal.models.TriggerCampaignData
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

public object TriggerEvaluatorInternalHelper {
    private const val TAG = "TriggerEvaluator"

    private class ModuleState(val listener: CampaignEvaluationListener) {
        @Volatile var isInitialised = false
        @Volatile var campaigns: List<TriggerCampaignData> = emptyList()
        /** Campaign id to the time (ms) by which the secondary event must arrive. */
        val secondaryDeadlines = ConcurrentHashMap<String, Long>()
    }

    private val states = ConcurrentHashMap<String, ModuleState>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "trigger-evaluator").apply { isDaemon = true } }

    private fun key(sdkInstance: SdkInstance, module: CampaignModule) = "${sdkInstance.instanceMeta.instanceId}:$module"

    public fun addModuleForCampaignEvaluation(
        sdkInstance: SdkInstance,
        module: CampaignModule,
        campaignEvaluationListener: CampaignEvaluationListener
    ) {
        states[key(sdkInstance, module)] = ModuleState(campaignEvaluationListener)
    }

    public fun onSdkInitialised(context: Context, sdkInstance: SdkInstance, module: CampaignModule) {
        states[key(sdkInstance, module)]?.isInitialised = true
        sdkInstance.logger.log { "$TAG onSdkInitialised() : $module ready" }
    }

    public fun updateCampaignsForEvaluation(
        context: Context,
        sdkInstance: SdkInstance,
        module: CampaignModule,
        inAppCampaigns: List<TriggerCampaignData>
    ) {
        val state = states[key(sdkInstance, module)] ?: return
        state.campaigns = inAppCampaigns.toList()
        state.secondaryDeadlines.keys.retainAll(inAppCampaigns.map { it.campaignId }.toSet())
        sdkInstance.logger.log { "$TAG updateCampaignsForEvaluation() : ${inAppCampaigns.map { it.campaignId }}" }
    }

    public fun onEventPerformed(context: Context, sdkInstance: SdkInstance, module: CampaignModule, event: Event) {
        val state = states[key(sdkInstance, module)]
        if (state == null || !state.isInitialised) {
            sdkInstance.logger.log { "$TAG onEventPerformed() : $module not initialised, ignoring ${event.name}" }
            return
        }
        val attributes = event.attributes.transformEventAttributesForEvaluationPackage()
        val now = System.currentTimeMillis()
        val eligible = LinkedHashMap<String, Event>()
        state.campaigns.filter { it.expiryTime > now }.forEach { campaign ->
            try {
                val deadline = state.secondaryDeadlines[campaign.campaignId]
                val secondary = campaign.trigger.optJSONObject("secondary_condition")
                if (deadline != null && secondary != null) {
                    if (now <= deadline && matches(secondary, event, attributes)) {
                        state.secondaryDeadlines.remove(campaign.campaignId)
                        eligible[campaign.campaignId] = event
                    }
                } else if (matches(campaign.trigger.optJSONObject("primary_condition"), event, attributes)) {
                    if (secondary == null) {
                        eligible[campaign.campaignId] = event
                    } else {
                        startSecondaryWait(sdkInstance, state, campaign.campaignId, secondary.optLong("wait_period", 0) * 1000)
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG onEventPerformed() : ${campaign.campaignId}" }
            }
        }
        sdkInstance.logger.log { "$TAG onEventPerformed() : ${event.name} completed ${eligible.keys}" }
        if (eligible.isNotEmpty()) state.listener.onCampaignEvaluationSuccess(eligible)
    }

    public fun deleteData(context: Context, sdkInstance: SdkInstance, module: CampaignModule) {
        states[key(sdkInstance, module)]?.let {
            it.campaigns = emptyList()
            it.secondaryDeadlines.clear()
        }
    }

    private fun matches(condition: JSONObject?, event: Event, attributes: JSONObject): Boolean {
        condition ?: return false
        val filters = condition.optJSONObject("included_filters")?.optJSONArray("filters")
            ?: return filterMatches(condition, event, attributes)
        return (0 until filters.length()).any { filterMatches(filters.getJSONObject(it), event, attributes) }
    }

    private fun filterMatches(filter: JSONObject, event: Event, attributes: JSONObject): Boolean {
        if (filter.optString("action_name") != event.name) return false
        val condition = filter.optJSONObject("attributes") ?: return true
        return condition.length() == 0 || ConditionEvaluator(condition, attributes).evaluate()
    }

    private fun startSecondaryWait(sdkInstance: SdkInstance, state: ModuleState, campaignId: String, waitMillis: Long) {
        val deadline = System.currentTimeMillis() + waitMillis
        state.secondaryDeadlines[campaignId] = deadline
        sdkInstance.logger.log { "$TAG startSecondaryWait() : $campaignId waits ${waitMillis}ms" }
        timer.schedule({
            if (state.secondaryDeadlines.remove(campaignId, deadline)) {
                state.listener.onCampaignEvaluationFailed(CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED, setOf(campaignId))
            }
        }, waitMillis + 1, TimeUnit.MILLISECONDS)
    }
}
