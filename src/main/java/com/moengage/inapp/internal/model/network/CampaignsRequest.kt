/*
 * Adds campaign list, screen name, contexts, device type and user identifiers to a base request.
 * Campaigns and contexts default to empty.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.inapp.internal.model.meta.InAppCampaign
import kotlinx.serialization.json.JsonObject

/**
 * The given BaseRequest goes straight to the superclass constructor.
 */
internal class CampaignsRequest(
    baseRequest: BaseRequest,
    val campaigns: List<InAppCampaign> = emptyList<InAppCampaign>(),
    val screenName: String,
    val contexts: Set<String> = emptySet<String>(),
    val deviceType: DeviceType,
    val userIdentifiers: JsonObject
) : BaseRequest(baseRequest)
