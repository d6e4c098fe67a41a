package com.moengage.inapp.internal

import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.exceptions.ImageNotFoundException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.model.CampaignPayload

/**
 * False for the strings a page's JavaScript hands over for a missing value: blank, "undefined"
 * and "null".
 */
internal fun isValidJavaScriptString(string: String): Boolean =
    string.isNotBlank() && string != "undefined" && string != "null"

/**
 * Records the delivery failure stat of [exception] for [payload] when the exception has one.
 */
internal fun logDeliveryFailureOnExceptionIfRequired(
    exception: Throwable,
    payload: CampaignPayload,
    sdkInstance: SdkInstance
) {
    val reason = when (exception) {
        is UnsupportedOperationException -> "IMP_GIF_LIB_MIS"
        is ImageNotFoundException -> "IMP_IMG_FTH_FLR"
        is VideoNotFoundException -> "IMP_VDO_FTH_FLR"
        else -> return
    }
    InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).updateStatForCampaign(payload, reason)
}
