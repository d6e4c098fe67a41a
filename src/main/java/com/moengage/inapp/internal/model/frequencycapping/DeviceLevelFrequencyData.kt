package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * To store campaigns frequency data per device.
 *
 * @param lastUpdateTime time of the last update, -1 if not set
 * @param deviceFrequency stores frequency data keyed by id, then by campaign ID
 * */
@Serializable
internal data class DeviceLevelFrequencyData(
    @SerialName("last_updated")
    val lastUpdateTime: Long = -1,
    @SerialName("frequency_data")
    val deviceFrequency: Map<String, Map<String, FrequencyData>> = mapOf()
)
