/*
 * Specializes the HTML campaign payload for nudges by adding a screen position, a nudge style and
 * a container id. The HTML fields pass straight to the parent.
 */
package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.style.HtmlNudgeStyle
import com.moengage.inapp.model.enums.InAppPosition

internal class HtmlNudgeCampaignPayload(
    campaignPayload: CampaignPayload,
    htmlAssets: HtmlMeta?,
    htmlPayload: String,
    val position: InAppPosition,
    val htmlNudgeStyle: HtmlNudgeStyle,
    val containerId: Int
) : HtmlCampaignPayload(campaignPayload, htmlAssets, htmlPayload) {

    /**
     * Chains through HtmlCampaignPayload.toString, which in turn includes the base campaign
     * string, so all three levels print.
     */
    override fun toString(): String {
        return "HtmlNudgeCampaignPayload(${super.toString()}, position=$position, " +
            "htmlNudgeStyle=$htmlNudgeStyle, containerId=$containerId)"
    }
}
