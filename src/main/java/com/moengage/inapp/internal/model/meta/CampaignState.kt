/*
 * Records how often a campaign was shown, when it was last shown, and whether it was clicked.
 */
package com.moengage.inapp.internal.model.meta

internal data class CampaignState(
    val showCount: Long,
    val lastShowTime: Long,
    val isClicked: Boolean
)
