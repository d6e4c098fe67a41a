package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.inapp.internal.model.TriggerRequestMeta
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.model.CampaignContext
import kotlinx.serialization.json.JsonObject

/**
 * Request for one campaign's payload (or a test campaign's): the campaign, where the app is
 * (screen and contexts), the event that triggered it, if any, and the user's identifiers.
 */
internal class CampaignRequest(
    baseRequest: BaseRequest,
    val campaignId: String,
    val screenName: String?,
    val contextList: Set<String>?,
    val triggerMeta: TriggerRequestMeta?,
    val campaignContext: CampaignContext?,
    val deviceType: DeviceType,
    val inAppType: InAppType?,
    val userIdentifiers: JsonObject
) : BaseRequest(baseRequest)
