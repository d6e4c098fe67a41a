/*
 * Carries a failed campaign request's code, message and parsing-failure flag.
 */
package com.moengage.inapp.internal.model.network

internal data class CampaignError(
    val code: Int,
    val message: String,
    val hasParsingException: Boolean
)
