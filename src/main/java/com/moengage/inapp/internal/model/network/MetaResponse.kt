/*
 * Decoded meta result whose campaigns are already CampaignEntity objects instead of the raw
 * JsonArray held by InAppMetaResponse.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.inapp.internal.model.CampaignEntity
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings

internal class MetaResponse(
    val campaigns: List<CampaignEntity>,
    val syncInterval: Long,
    val globalDelay: Long,
    val frequencyCapSettings: FrequencyCapSettings? = null,
)
