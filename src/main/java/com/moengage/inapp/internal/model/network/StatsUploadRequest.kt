/*
 * Upload request that copies a BaseRequest and adds one StatModel plus a query parameter builder.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.inapp.internal.model.StatModel

internal class StatsUploadRequest(
    request: BaseRequest,
    val stat: StatModel,
    val queryParams: JsonObjectBuilder,
) : BaseRequest(request) {
    /**
     * Fixed literal, the same on every instance.
     */
    val inAppVersion = "10.0.0"
}
