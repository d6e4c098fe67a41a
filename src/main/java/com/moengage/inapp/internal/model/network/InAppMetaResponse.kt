/*
 * Serializable form of the in-app meta response, with JSON keys taken from the constants below.
 * Campaigns stay raw JSON, a missing sync interval becomes -1 and missing
 * frequency capping settings become null.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.utils.emptyJsonArray
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/*
 * Key names used by InAppMetaResponse's SerialName annotations; editing a value changes which
 * response field is decoded.
 */
const val RESPONSE_ATTR_CAMPAIGNS = "campaigns"

const val RESPONSE_ATTR_SYNC_INTERVAL = "sync_interval"

const val RESPONSE_ATTR_GLOBAL_DELAY = "min_delay_btw_inapps"

const val RESPONSE_ATTR_FREQUENCY_CAPPING_SETTINGS = "fc_settings"

@Serializable
internal data class InAppMetaResponse(
    @SerialName(RESPONSE_ATTR_CAMPAIGNS)
    val campaigns: JsonArray = emptyJsonArray(),
    @SerialName(RESPONSE_ATTR_SYNC_INTERVAL)
    val syncInterval: Long = -1,
    @SerialName(RESPONSE_ATTR_GLOBAL_DELAY)
    val globalDelay: Long,
    @SerialName(RESPONSE_ATTR_FREQUENCY_CAPPING_SETTINGS)
    val frequencyCappingSettings: FrequencyCapSettings? = null,
)
