package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.network.UserIdentifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The model class that represents the frequency capping user activity payload.
 */
@Serializable
internal class FrequencyCappingUserActivityPayload(
    @SerialName("query_params")
    val queryParams: JsonObject,
    @SerialName("identifiers")
    val userIdentifiers: UserIdentifiers? = null,
    @SerialName("frequency_data")
    val frequencyCappingData: JsonObject
)
