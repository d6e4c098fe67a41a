package com.moengage.inapp.model

import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

/**
 * Base class for InApp data.
 *
 * @param campaignData object containing CampaignContext. Reference [CampaignData].
 *
 * @param accountMeta AccountMeta object to get accountId and appStatus.
 */
open class InAppBaseData(
    val campaignData: CampaignData,
    accountMeta: AccountMeta
) : BaseData(accountMeta) {

    /**
     * Reuses the same campaignData and accountMeta references, letting subclasses such as
     * ClickData wrap existing base data without rebuilding it.
     */
    internal constructor(inAppBaseData: InAppBaseData) : this(inAppBaseData.campaignData, inAppBaseData.accountMeta)

    override fun toString(): String {
        return "InAppBaseData(campaignData='$campaignData', accountMeta=$accountMeta)"
    }
}
