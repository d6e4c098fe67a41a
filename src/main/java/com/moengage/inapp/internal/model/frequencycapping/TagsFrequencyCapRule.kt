/*
 * Serializable cap rule that carries max, unit and period from BaseFrequencyCapRule plus a list of
 * tags.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.Serializable

@Serializable
internal data class TagsFrequencyCapRule(
    override val max: Int,
    override val unit: TimeUnit,
    override val period: Int,
    val tags: List<String>
) : BaseFrequencyCapRule()
