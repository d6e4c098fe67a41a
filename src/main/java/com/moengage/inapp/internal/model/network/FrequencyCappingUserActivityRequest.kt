package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.network.BaseRequest

/**
 * The model class that represents the frequency capping user activity request.
 */
internal class FrequencyCappingUserActivityRequest(
    baseRequest: BaseRequest,
    val payload: FrequencyCappingUserActivityPayload,
    val deviceType: DeviceType
) : BaseRequest(baseRequest)
