/*
 * Gives the units a cap rule's period can be counted in.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class TimeUnit {
    /**
     * Each SerialName sets the lowercase text used for its constant when serialized.
     */
    @SerialName("day") DAY,
    @SerialName("hour") HOUR,
    @SerialName("session") SESSION
}
