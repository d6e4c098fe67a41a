package com.moengage.inapp.internal

import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.CampaignEntity
import com.moengage.inapp.internal.model.meta.InAppCampaign
import org.json.JSONObject

/**
 * Builds the `pushId -> List<InAppCampaign>` index used by PushToInApp.
 *
 * Each entity's [CampaignEntity.metaPayload] is parsed as JSON. We walk its trigger tree
 * looking for nested rules `moe_campaign_id is <X>` and bucket the campaign under `<X>`.
 */
internal class PushToInAppTargetResolver(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_10.3.0_PushToInAppTargetResolver"

    fun resolve(
        entities: List<CampaignEntity>,
        campaigns: List<InAppCampaign>
    ): Map<String, List<InAppCampaign>> {
        if (entities.isEmpty()) return emptyMap()

        // If two campaigns share an id, associateBy keeps the last one.
        val campaignById = campaigns.associateBy { it.campaignMeta.campaignId }
        val builder = mutableMapOf<String, MutableList<InAppCampaign>>()

        for (entity in entities) {
            // Entities with no matching campaign are dropped.
            val inAppCampaign = campaignById[entity.campaignId] ?: continue
            // Cheap pre-filter: only parse the snapshot of campaigns that actually carry
            // push-to-in-app trigger plumbing.
            if (!entity.metaPayload.contains("PUSH_TO_INAPP")) continue

            try {
                val metaPayloadJson = JSONObject(entity.metaPayload)
                // The substring pre-filter can match anywhere in the payload, so the real trigger
                // type is checked here.
                if (metaPayloadJson.optString("trigger_type") !=
                    "PUSH_TO_INAPP"
                ) continue

                val pushId = extractPushId(metaPayloadJson) ?: continue
                // Several campaigns can share one push id and keep the order of entities.
                builder.getOrPut(pushId) { mutableListOf() }.add(inAppCampaign)
            } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
                // Skip malformed snapshots.
                sdkInstance.logger.log(Logger.ERROR, t) {
                    "$tag build() : skipping malformed entity ${entity.campaignId}"
                }
            }
        }
        // Hands out read-only lists so callers cannot change the index.
        return builder.mapValues { it.value.toList() }
    }

    /** Walks the trigger tree: `trigger.primary_condition.included_filters.filters[*].attributes.filters[*]`. */
    private fun extractPushId(metaPayloadJson: JSONObject): String? {
        val trigger = metaPayloadJson.optJSONObject("trigger") ?: return null
        val primary = trigger.optJSONObject("primary_condition") ?: return null
        val includedFilters = primary.optJSONObject("included_filters") ?: return null
        val outerFilters = includedFilters.optJSONArray("filters") ?: return null

        for (i in 0 until outerFilters.length()) {
            val outer = outerFilters.optJSONObject(i) ?: continue
            val nestedAttrs = outer.optJSONObject("attributes") ?: continue
            val nestedFilters = nestedAttrs.optJSONArray("filters") ?: continue
            for (j in 0 until nestedFilters.length()) {
                val rule = nestedFilters.optJSONObject(j) ?: continue
                val pushId = toPushIdOrNull(rule)
                // Only the first matching rule counts, so each campaign is filed under at most one
                // push id.
                if (pushId != null) return pushId
            }
        }
        return null
    }

    /**
     * Returns the `value` of a `moe_campaign_id is "<value>"` rule, or null if the rule has
     * any other shape or an empty value.
     */
    private fun toPushIdOrNull(json: JSONObject): String? {
        if (json.optString("name") != "moe_campaign_id") return null
        if (json.optString("operator") != "is") return null
        val value = json.optString("value")
        // optString yields an empty string for a missing key, so a missing or empty value both
        // give null.
        return if (value.isNotEmpty()) value else null
    }
}
