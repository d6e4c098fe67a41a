package com.moengage.inapp.model

/**
 * Model to represent campaign data.
 *
 * @param campaignId id of the campaign from provider.
 *
 * @param campaignName name of th campaign mentioned by customer.
 *
 * @param campaignContext context of the campaign.
 */
class CampaignData(val campaignId: String, val campaignName: String, val campaignContext: CampaignContext) {
    /**
     * The context part prints the full payload JSON of the campaign.
     */
    override fun toString(): String = "CampaignData(campaignId=$campaignId, campaignName=$campaignName, campaignContext=$campaignContext)"
}
