/*
 * Builds the JSON request bodies for the in-app network calls, with one method per request model,
 * each assembled with buildJsonObject and returning a JsonObject. Every body except the
 * test-campaign one carries a "query_params" object built from the request's default parameters.
 * Optional keys such as identifiers, screen name, contexts and campaign context are written only
 * when their source value is present and non-empty, so missing data is left out rather than sent
 * empty. The builder keeps no state, so its methods can be called in any order.
 */
package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.serializers.toJsonElement
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.model.network.InAppMetaRequest
import com.moengage.inapp.internal.model.network.StatsUploadRequest
import com.moengage.inapp.internal.testInAppDataPayloadFromMeta
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Key names used in the bodies below; their string values are the field names the server receives.
 */
internal const val REQUEST_ATTR_TEST_IN_APP_DATA = "test_data"

internal const val USER_SESSION_ATTRIBUTES = "user_session_attributes"

internal const val TRIGGER_EVENT = "event"

internal const val EVENT_NAME = "name"

internal const val TIME = "time"

internal const val CONTEXTS = "contexts"

internal const val SCREEN_NAME = "screen_name"

internal const val ATTRIBUTES = "attributes"

/**
 * Used both in the single-campaign body and inside each entry of the batched campaigns array.
 */
internal const val REQUEST_ATTR_CAMPAIGN_CONTEXT = "campaign_context"

internal const val STATS = "stats"

internal const val REQUEST_ATTR_CAMPAIGNS = "campaigns"

internal const val REQUEST_ATTR_CAMPAIGN_ID = "campaign_id"

internal class PayloadBuilder {

    /**
     * User session attributes are always written, even when empty, while test data and identifiers
     * appear only when present.
     */
    fun buildInAppMetaPayload(requestMeta: InAppMetaRequest) = buildJsonObject {
        put("query_params", requestMeta.defaultParams.build().toJsonObject())

        // Only requests that carry test in-app meta get a "test_data" block; otherwise the key is
        // absent.
        requestMeta.testInAppMeta?.let {
            put(REQUEST_ATTR_TEST_IN_APP_DATA, testInAppDataPayloadFromMeta(it))
        }
        put(USER_SESSION_ATTRIBUTES, requestMeta.inSessionAttributes)

        if (requestMeta.currentUserIdentifiers.isNotEmpty()) {
            put("identifiers", requestMeta.currentUserIdentifiers)
        }
    }

    fun buildCampaignPayload(
        campaignRequest: CampaignRequest
    ): JsonObject = buildJsonObject {
        // Written only for event-triggered requests, nesting the event's name, timestamp and
        // converted attributes under "event".
        campaignRequest.triggerMeta?.let {
            put(TRIGGER_EVENT, buildJsonObject {
                put(EVENT_NAME, it.eventName)
                put(TIME, it.timeStamp)
                put(ATTRIBUTES, it.attributes.toJsonElement())
            })
        }
        if (campaignRequest.userIdentifiers.isNotEmpty()) {
            put("identifiers", campaignRequest.userIdentifiers)
        }
        put("query_params", campaignRequest.defaultParams.build().toJsonElement())
        // A null or blank screen name is skipped, so a value like "  " is never sent.
        campaignRequest.screenName?.let {
            if (it.isNotBlank()) put(SCREEN_NAME, it)
        }
        // Read once into a local so the null check and the loop work on the same list.
        val contextList = campaignRequest.contextList
        if (!contextList.isNullOrEmpty()) {
            put(CONTEXTS, buildJsonArray {
                contextList.forEach { add(it) }
            })
        }
        campaignRequest.campaignContext?.let {
            put(REQUEST_ATTR_CAMPAIGN_CONTEXT, it.payload.toJsonElement())
        }
    }

    /**
     * Both keys are always written, so a stats body never lacks the stats object or query params.
     */
    fun buildStatsPayload(request: StatsUploadRequest) = buildJsonObject {
        put(STATS, request.stat.statsJson.toJsonObject())
        put("query_params", request.defaultParams.build().toJsonObject())
    }

    fun buildCampaignsPayload(
        request: CampaignsRequest
    ) = buildJsonObject {
        put("query_params", request.defaultParams.build().toJsonObject())
        if (!request.screenName.isNullOrBlank()) put(SCREEN_NAME, request.screenName)
        if (request.contexts.isNotEmpty()) {
            put(CONTEXTS, buildJsonArray {
                request.contexts.forEach { add(it) }
            })
        }
        if (request.userIdentifiers.isNotEmpty()) {
            put("identifiers", request.userIdentifiers)
        }

        // An empty campaign list leaves out the "campaigns" key instead of sending an empty array.
        if (request.campaigns.isNotEmpty()) {
            put(REQUEST_ATTR_CAMPAIGNS, buildJsonArray {
                request.campaigns.forEach { campaign ->
                    add(buildJsonObject {
                        put(REQUEST_ATTR_CAMPAIGN_ID, campaign.campaignMeta.campaignId)
                        campaign.campaignMeta.campaignContext?.let {
                            put(REQUEST_ATTR_CAMPAIGN_CONTEXT, it.payload.toJsonObject())
                        }
                    })
                }
            })
        }
    }

    /**
     * Holds only identifiers, so with none the body is an empty object {}.
     */
    fun buildTestPayloadCall(
        campaignRequest: CampaignRequest
    ): JsonObject = buildJsonObject {
        if (campaignRequest.userIdentifiers.isNotEmpty()) {
            put("identifiers", campaignRequest.userIdentifiers)
        }
    }
}
