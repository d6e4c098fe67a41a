/*
 * Records one display or click of a campaign. It loads the campaign by id and, for self-handled
 * requests, rejects campaigns whose template type is not self-handled. A display saves a global
 * last-show time and writes an incremented show count with the current time; a click sets the
 * clicked flag. Then the repository cache is refreshed.
 */
package com.moengage.inapp.internal.tasks

import android.content.Context
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_SELF_HANDLED
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.enums.StateUpdateType
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.repository.PayloadMapper

internal class UpdateCampaignState(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val updateType: StateUpdateType,
    private val campaignId: String,
    private val isSelfHandled: Boolean
) {
    private val tag = "${MODULE_TAG}UpdateCampaignState"

    internal fun update() {
        try {
            sdkInstance.logger.log { "$tag update() : Update State: $updateType, Campaign-id:$campaignId" }
            val currentTime = currentSeconds()
            val campaignRepository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // An unknown campaign id ends the update silently, with no timestamps written.
            val campaignEntity = campaignRepository.getCampaignById(campaignId) ?: return
            val campaign = PayloadMapper().campaignEntityToCampaign(campaignEntity)
            // The template check runs only when isSelfHandled is true, so other requests update
            // campaigns of any template type.
            if (isSelfHandled && campaign.campaignMeta.templateType != IN_APP_TEMPLATE_TYPE_SELF_HANDLED) {
                sdkInstance.logger.log { "$tag update() : Expected template type was self-handled. Not a self handled campaign will ignore update." }
                return
            }
            // A click only marks the campaign clicked; the show count and last-shown time stay.
            val campaignState = if (updateType == StateUpdateType.CLICKED) {
                campaign.campaignState.copy(isClicked = true)
            } else {
                // This is written before the campaign state, so it persists even if the later
                // write throws.
                campaignRepository.updateLastShowTime(currentTime)
                // With a show count of 2 this writes 3, sets the last-shown time to now and keeps
                // the existing clicked flag.
                CampaignState(
                    campaign.campaignState.showCount + 1,
                    currentTime,
                    campaign.campaignState.isClicked
                )
            }
            val count = campaignRepository.updateCampaignState(
                campaignState,
                campaign.campaignMeta.campaignId
            )
            // The cache is refreshed so that later reads see the new show count instead of stale
            // data.
            campaignRepository.updateCache()
            sdkInstance.logger.log { "$tag update() : State Updates: $campaignId, Count: $count" }
        } catch (e: Exception) {
            sdkInstance.logger.log(Logger.ERROR, e) { "$tag update() : " }
        }
    }
}
