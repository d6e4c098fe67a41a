/*
 * Holds six integer counters that serialize under short JSON keys, and a plus operator that merges
 * two instances. Every counter defaults to 0, so a key missing from the input decodes as 0 and an
 * empty object gives all zeros.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FrequencyData(
    @SerialName("a_c") val allCampaigns: Int = 0,
    @SerialName("s_s") val sessionStart: Int = 0,
    @SerialName("s_l") val screenLoad: Int = 0,
    @SerialName("c_e") val customEvent: Int = 0,
    @SerialName("all_t") val allTags: Int = 0,
    @SerialName("any_t") val anyTags: Int = 0
)

/**
 * Adds each counter to its counterpart on its own. Int addition wraps instead of throwing, so
 * Int.MAX_VALUE plus 1 gives Int.MIN_VALUE.
 */
internal operator fun FrequencyData.plus(other: FrequencyData): FrequencyData {
    return FrequencyData(
        allCampaigns = allCampaigns + other.allCampaigns,
        sessionStart = sessionStart + other.sessionStart,
        screenLoad = screenLoad + other.screenLoad,
        customEvent = customEvent + other.customEvent,
        allTags = allTags + other.allTags,
        anyTags = anyTags + other.anyTags
    )
}
