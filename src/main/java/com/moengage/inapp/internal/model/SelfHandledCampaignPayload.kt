/*
 * Extends a copied CampaignPayload with a custom payload string, which toString prints after the
 * base fields.
 */
package com.moengage.inapp.internal.model

/**
 * @suppress
 */
internal class SelfHandledCampaignPayload(
    campaignPayload: CampaignPayload,
    val customPayload: String
) : CampaignPayload(campaignPayload) {
    override fun toString(): String {
        // The custom payload appears in single quotes.
        return "SelfHandledCampaignPayload(" +
            super.toString() +
            ", customPayload='$customPayload'" +
            ')'
    }
}
