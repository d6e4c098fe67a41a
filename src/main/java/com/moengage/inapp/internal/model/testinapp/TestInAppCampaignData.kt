package com.moengage.inapp.internal.model.testinapp

/**
 * Data class for campaign details required by testInApp module.
 *
 */
internal data class TestInAppCampaignData(
    val campaignId: String,
    val isTestCampaign: Boolean,
    val timeDelay: Long,
    val testInAppVersion: String
)
