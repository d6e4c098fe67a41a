/*
 * One timestamped stat event listing campaign ids, serialized under the short keys t and cids.
 */
package com.moengage.inapp.internal.model.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InAppStatEvent(
    @SerialName("t") val timeStamp: String,
    @SerialName("cids") val campaignIds: List<String> = emptyList()
)
