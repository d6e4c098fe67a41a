/*
 * Serializable base for frequency cap rules: a maximum count per period of a time unit.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.Serializable

@Serializable
internal abstract class BaseFrequencyCapRule {
    abstract val max: Int
    abstract val unit: TimeUnit
    abstract val period: Int
}
