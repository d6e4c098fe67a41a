/*
 * Adds device type, push opt-in state, optional test in-app meta, in-session attributes and
 * current user identifiers to a base request.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import kotlinx.serialization.json.JsonObject

internal class InAppMetaRequest(
    baseRequest: BaseRequest,
    val deviceType: DeviceType,
    val pushOptInStatus: Boolean,
    val testInAppMeta: TestInAppMeta?,
    val inSessionAttributes: JsonObject,
    val currentUserIdentifiers: JsonObject
) : BaseRequest(baseRequest) {

    /**
     * Fixed for every instance, whatever the constructor arguments.
     */
    val inAppVersion = "10.0.0"
}
