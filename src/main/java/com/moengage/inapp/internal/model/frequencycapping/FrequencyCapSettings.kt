/*
 * Groups six optional cap rules, four of one rule type and two of another, read and written by
 * kotlinx.serialization under short key names.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input that omits any of these keys still decodes, leaving that
 * rule null.
 */
@Serializable
internal data class FrequencyCapSettings(
    @SerialName("a_c")
    val allCampaigns: TriggerFrequencyCapRule? = null,
    @SerialName("s_s")
    val sessionStart: TriggerFrequencyCapRule? = null,
    @SerialName("s_l")
    val screenLoad: TriggerFrequencyCapRule? = null,
    @SerialName("c_e")
    val customEvent: TriggerFrequencyCapRule? = null,
    @SerialName("all_t")
    val allTags: TagsFrequencyCapRule? = null,
    @SerialName("any_t")
    val anyTags: TagsFrequencyCapRule? = null,
)
