/*
 * Extends a campaign payload with HTML markup and an optional asset map. The base CampaignPayload
 * is passed to the parent constructor, and the class stays open for subclasses.
 */
package com.moengage.inapp.internal.model

internal open class HtmlCampaignPayload(
    campaignPayload: CampaignPayload,
    val htmlAssets: HtmlMeta?,
    val htmlPayload: String
) : CampaignPayload(campaignPayload) {

    /**
     * Embeds the parent's string, so both base and HTML fields appear.
     */
    override fun toString(): String {
        return "HtmlCampaignPayload(${super.toString()},htmlAssets=$htmlAssets, htmlPayload='$htmlPayload')"
    }

}
