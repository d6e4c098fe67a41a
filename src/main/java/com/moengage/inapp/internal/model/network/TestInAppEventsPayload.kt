/*
 * Carries the body of a test in-app events request, which kotlinx.serialization turns into JSON.
 */
package com.moengage.inapp.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Only campaignPath can be omitted, defaulting to null; the SerialName values replace the property
 * names as JSON keys.
 */
@Serializable
internal data class TestInAppEventsPayload(
    val campaignId: String,
    @SerialName("moe_cid_attr") val cidAttributes: JsonObject,
    val events: JsonArray,
    @SerialName("campaign_path_android") val campaignPath: JsonObject? = null,
    @SerialName("query_params") val queryParams: JsonObject,
    val meta: TestInAppMetaData
)
