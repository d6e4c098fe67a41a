/*
 * Builds on the given BaseRequest, adding the test in-app events payload and a request-specific
 * id.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.network.BaseRequest

internal class TestInAppEventsRequest(
    baseRequest: BaseRequest,
    val payload: TestInAppEventsPayload,
    /**
     * Specific request id.
     * */
    val requestId: String
) : BaseRequest(baseRequest)
