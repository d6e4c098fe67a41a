package com.moengage.inapp.model

import com.moengage.core.model.AccountMeta

/**
 * Model to represent Self Handled campaigns.
 *
 * @param campaigns List<SelfHandledCampaignData>
 *
 * @param accountMeta AccountMeta object to get accountId and appStatus.
 */
data class SelfHandledCampaignsData(
    val accountMeta: AccountMeta,
    val campaigns: List<SelfHandledCampaignData>
)
