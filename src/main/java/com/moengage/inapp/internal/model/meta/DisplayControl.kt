package com.moengage.inapp.internal.model.meta

/**
 * Internal model of the display rules and delay for a campaign.
 */
internal data class DisplayControl(
    val rules: Rules,
    val delay: Long,
)
