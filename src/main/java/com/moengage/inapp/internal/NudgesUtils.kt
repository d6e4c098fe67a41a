package com.moengage.inapp.internal

import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Get nudge campaigns for [InAppPosition]
 *
 * @return list of all campaigns when [InAppPosition.ANY]
 * @return list of campaigns for desired [InAppPosition]
 */
internal fun getNudgeCampaignsForPosition(
    inAppPosition: InAppPosition,
    nonIntrusiveNudgeCampaigns: Map<InAppPosition, List<InAppCampaign>>,
): List<InAppCampaign>? = when (inAppPosition) {
    // ANY merges every position's list in map order. The result is an empty list, never null, when
    // nothing is present.
    InAppPosition.ANY -> {
        nonIntrusiveNudgeCampaigns.filter { it.value.isNotEmpty() }.flatMap { it.value }
    }

    else -> {
        // A position with no entry returns null, unlike ANY.
        nonIntrusiveNudgeCampaigns[inAppPosition]
    }
}

/**
 * The processing entry is removed only when both position and campaign id are known; otherwise
 * nothing happens.
 */
internal fun onShowNudgeTaskFailure(sdkInstance: SdkInstance, position: InAppPosition?, campaignId: String?) {
    position?.let { inAppPosition ->
        campaignId?.let { campaignId ->
            removeProcessingNudgeFromCache(sdkInstance, inAppPosition, campaignId)
        }
    }
}
