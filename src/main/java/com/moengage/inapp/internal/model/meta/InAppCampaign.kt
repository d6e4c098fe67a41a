package com.moengage.inapp.internal.model.meta

/**
 * A stored campaign: its type and status as stored, the meta from the server and its local state.
 *
 * @property campaignType general, smart (event triggered) or session (triggered at session start).
 * @property deletionTime seconds after which the stored campaign is removed.
 */
internal class InAppCampaign(
    val campaignType: String,
    val status: String,
    val deletionTime: Long,
    val campaignMeta: CampaignMeta,
    val campaignState: CampaignState
) {
    /**
     * A campaign with a display delay is shown that many seconds after it is picked.
     */
    fun isDelayedInApp(): Boolean = campaignMeta.displayControl.delay > 0

    override fun toString(): String =
        "InAppCampaign(campaignType='$campaignType', status='$status', deletionTime=$deletionTime, " +
            "campaignMeta=$campaignMeta, campaignState=$campaignState)"
}
