package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.meta.CampaignState

/**
 * Local DB Model for campaign
 * @property campaignType Determines the campaign type
 * @property state Current state of the campaign
 * @property lastUpdatedTime The last time the campaign was updated
 * @property deletionTime The time before which the campaign must be deleted
 * @property lastReceivedTime The last time the campaign was received successfully
 */
internal class CampaignEntity(
    var id: Long,
    val campaignId: String,
    val campaignType: String,
    val status: String,
    val templateType: String,
    var state: CampaignState,
    val priority: Long,
    val lastUpdatedTime: Long,
    val deletionTime: Long,
    val lastReceivedTime: Long,
    val metaPayload: String
)
