/*
 * Delivers self-handled campaigns to the app: builds the public SelfHandledCampaignData from a
 * fetched SelfHandledCampaignPayload and answers the app's listener or callbacks on the main
 * thread, with the data, with null/an empty list when nothing is eligible, or with the error.
 */
package com.moengage.inapp.internal

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.accountMetaForInstance
import com.moengage.core.internal.utils.postOnMainThread
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.SelfHandledCampaignPayload
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.model.CampaignData
import com.moengage.inapp.model.SelfHandledCampaign
import com.moengage.inapp.model.SelfHandledCampaignData
import com.moengage.inapp.model.SelfHandledCampaignsData

private const val TAG = "${MODULE_TAG}SelfHandledUtils"

/**
 * Public data for one self-handled payload.
 */
internal fun SelfHandledCampaignPayload.toSelfHandledCampaignData(sdkInstance: SdkInstance) =
    SelfHandledCampaignData(
        CampaignData(campaignId, campaignName, campaignContext),
        accountMetaForInstance(sdkInstance),
        SelfHandledCampaign(customPayload, dismissInterval)
    )

/**
 * Answers [selfHandledCallback] with the campaign of [payload], or with null when [payload] is
 * null. [campaign] is the evaluated campaign the payload belongs to, if any.
 */
internal fun onSelfHandledAvailable(
    sdkInstance: SdkInstance,
    payload: SelfHandledCampaignPayload?,
    campaign: InAppCampaign?,
    selfHandledCallback: SelfHandledCallback?
) {
    sdkInstance.logger.log {
        "$TAG onSelfHandledAvailable() : campaign: ${campaign?.campaignMeta?.campaignId}, payload: $payload"
    }
    if (selfHandledCallback == null) {
        sdkInstance.logger.log { "$TAG onSelfHandledAvailable() : No callback to notify" }
        return
    }
    val data = payload?.toSelfHandledCampaignData(sdkInstance)
    postOnMainThread {
        when (selfHandledCallback) {
            is SelfHandledCallback.Listener -> selfHandledCallback.listener.onSelfHandledAvailable(data)
            is SelfHandledCallback.Callbacks -> selfHandledCallback.onSuccess.onSuccess(data)
        }
    }
}

/**
 * Answers [callback] with every self-handled payload of [campaigns]; an empty list gives data
 * with no campaigns. [suitableCampaigns] are the evaluated campaigns that were fetched.
 */
internal fun onSelfHandledCampaignsAvailable(
    sdkInstance: SdkInstance,
    campaigns: List<CampaignPayload>,
    suitableCampaigns: List<InAppCampaign>?,
    callback: SelfHandledCampaignsCallback
) {
    sdkInstance.logger.log {
        "$TAG onSelfHandledCampaignsAvailable() : ${campaigns.size} payloads for ${suitableCampaigns?.size ?: 0} campaigns"
    }
    val data = SelfHandledCampaignsData(
        accountMetaForInstance(sdkInstance),
        campaigns.filterIsInstance<SelfHandledCampaignPayload>()
            .map { it.toSelfHandledCampaignData(sdkInstance) }
    )
    postOnMainThread {
        when (callback) {
            is SelfHandledCampaignsCallback.Listener -> callback.listener.onCampaignsAvailable(data)
            is SelfHandledCampaignsCallback.Callbacks -> callback.onSuccess.onSuccess(data)
        }
    }
}

/**
 * Reports [error] for a single self-handled request: the listener form gets null, the callback
 * form its failure callback.
 */
internal fun notifySelfHandledCampaignError(
    sdkInstance: SdkInstance,
    callback: SelfHandledCallback,
    error: Throwable
) {
    sdkInstance.logger.log { "$TAG notifySelfHandledCampaignError() : ${error.message}" }
    postOnMainThread {
        when (callback) {
            is SelfHandledCallback.Listener -> callback.listener.onSelfHandledAvailable(null)
            is SelfHandledCallback.Callbacks -> callback.onFailure.onFailure(error.asException())
        }
    }
}

/**
 * Reports [error] for a multiple self-handled request: the listener form gets null, the callback
 * form its failure callback.
 */
internal fun notifySelfHandledCampaignsError(
    sdkInstance: SdkInstance,
    callback: SelfHandledCampaignsCallback,
    error: Throwable
) {
    sdkInstance.logger.log { "$TAG notifySelfHandledCampaignsError() : ${error.message}" }
    postOnMainThread {
        when (callback) {
            is SelfHandledCampaignsCallback.Listener -> callback.listener.onCampaignsAvailable(null)
            is SelfHandledCampaignsCallback.Callbacks -> callback.onFailure.onFailure(error.asException())
        }
    }
}

private fun Throwable.asException(): Exception = this as? Exception ?: Exception(message, this)
