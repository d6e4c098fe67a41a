package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.enums.ScreenOrientation
import com.moengage.inapp.model.CampaignContext
import org.json.JSONObject

/**
 * What every campaign payload carries; the native, HTML and self-handled payloads extend it.
 *
 * @property dismissInterval seconds after which the in-app dismisses itself, 0 for never.
 * @property payload the campaign's JSON as the server sent it.
 */
internal open class CampaignPayload(
    val campaignId: String,
    val campaignName: String,
    val templateType: String,
    val dismissInterval: Long,
    val payload: JSONObject,
    val campaignContext: CampaignContext,
    val inAppType: InAppType,
    val supportedOrientations: Set<ScreenOrientation>
) {
    constructor(campaignPayload: CampaignPayload) : this(
        campaignPayload.campaignId,
        campaignPayload.campaignName,
        campaignPayload.templateType,
        campaignPayload.dismissInterval,
        campaignPayload.payload,
        campaignPayload.campaignContext,
        campaignPayload.inAppType,
        campaignPayload.supportedOrientations
    )

    override fun toString(): String =
        "CampaignPayload(campaignId='$campaignId', campaignName='$campaignName', " +
            "templateType='$templateType', dismissInterval=$dismissInterval, " +
            "campaignContext=$campaignContext, inAppType=$inAppType, " +
            "supportedOrientations=$supportedOrientations)"
}
