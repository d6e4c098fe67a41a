package com.moengage.inapp.internal.model.testinapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * This class represents the data containing the test in-app information.
 *
 * @property campaignId The campaign id of in-app.
 * @property campaignAttributes Required information to show this campaign.
 * @property events The test campaign events.
 * @property campaignPath The campaign path, if any.
 */
@Serializable
internal data class TestInAppBatch(
    @SerialName("campaignId") val campaignId: String,
    @SerialName("moe_cid_attr") val campaignAttributes: JsonObject,
    @SerialName("events") val events: List<TestInAppEvent>,
    @SerialName(value = "campaign_path_android")
    val campaignPath: JsonObject? = null
)
