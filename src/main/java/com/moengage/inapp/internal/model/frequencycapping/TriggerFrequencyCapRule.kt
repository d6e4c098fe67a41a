/*
 * Serializable cap rule with only the max, unit and period it overrides from BaseFrequencyCapRule.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.Serializable

@Serializable
internal data class TriggerFrequencyCapRule(
    override val max: Int,
    override val unit: TimeUnit,
    override val period: Int
) : BaseFrequencyCapRule()
