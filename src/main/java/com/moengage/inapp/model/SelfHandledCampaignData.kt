package com.moengage.inapp.model

import com.moengage.core.model.AccountMeta

/**
 * Model to represent Self Handled campaign.
 *
 * @param campaignData object containing CampaignContext. Reference [CampaignData].
 *
 * @param accountMeta AccountMeta object to get accountId and appStatus.
 *
 * @param campaign object containing SelfHandledCampaign. Reference [SelfHandledCampaign].
 */
class SelfHandledCampaignData(
    campaignData: CampaignData,
    accountMeta: AccountMeta,
    val campaign: SelfHandledCampaign
) : InAppBaseData(campaignData, accountMeta) {
    /**
     * Adds the self handled campaign to the base fields; campaignData in turn prints the full
     * campaign payload JSON.
     */
    override fun toString(): String {
        return "SelfHandledCampaignData(campaignData=$campaignData,accountMeta=$accountMeta, selfHandledCampaign=$campaign"
    }
}
