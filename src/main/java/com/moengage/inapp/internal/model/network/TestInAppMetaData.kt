/*
 * Holds an app state and a request time, serialized under the keys appState and request_time.
 */
package com.moengage.inapp.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TestInAppMetaData(
    @SerialName("appState") val appState: String,
    @SerialName("request_time") val requestTime: String
)
