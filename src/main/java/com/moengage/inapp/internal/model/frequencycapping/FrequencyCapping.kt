/*
 * Holds one campaign's frequency capping settings, decoded by kotlinx.serialization from JSON
 * whose snake_case keys map to these properties.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both ignore flags default to false, so JSON without ignore_fc or ignore_fc_count still decodes,
 * while the other three keys must be present.
 */
@Serializable
internal data class FrequencyCapping(
    @SerialName("ignore_global_delay")
    val ignoreGlobalDelay: Boolean,
    @SerialName("count")
    val maxCount: Long,
    @SerialName("delay")
    val minimumDelay: Long,
    @SerialName("ignore_fc")
    val ignoreGlobalFrequencyCapping: Boolean = false,
    @SerialName("ignore_fc_count")
    val ignoreFrequencyCappingCount: Boolean = false
)
