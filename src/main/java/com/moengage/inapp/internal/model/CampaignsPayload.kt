/*
 * Bundles a limit, campaign payloads, per-campaign error records and optional frequency JSON,
 * which defaults to null.
 */
package com.moengage.inapp.internal.model

import kotlinx.serialization.json.JsonObject

internal data class CampaignsPayload(
    val limit: Int,
    val campaigns: List<CampaignPayload>,
    val errorCampaigns: List<CampaignErrorMeta>,
    val frequencyData: JsonObject? = null
)
