/*
 * Immutable record of one campaign's error: its id, message, code and numeric status.
 */
package com.moengage.inapp.internal.model

internal data class CampaignErrorMeta(
    val campaignId: String,
    val message: String,
    val code: String,
    val status: Int
)
