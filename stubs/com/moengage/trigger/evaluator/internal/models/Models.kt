/*
 * Stand-in for the maker's trigger evaluator module's models, written from this library's calls.
 */
package com.moengage.trigger.evaluator.internal.models

import com.moengage.core.internal.model.Event
import org.json.JSONObject

public enum class CampaignModule { IN_APP }

public enum class CampaignFailureReason { SECONDARY_PATH_TIME_EXPIRED }

/**
 * A campaign to evaluate: [trigger] is its trigger JSON, [expiryTime] in milliseconds.
 */
public data class TriggerCampaignData(public val campaignId: String, public val trigger: JSONObject, public val expiryTime: Long)

public interface CampaignEvaluationListener {
    /**
     * [eligibleCampaigns] maps each campaign id whose trigger completed to the event that completed it.
     */
    public fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>)

    public fun onCampaignEvaluationFailed(campaignFailureReason: CampaignFailureReason, campaignIds: Set<String>)
}
