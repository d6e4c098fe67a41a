/*
 * A kotlinx-serializable payload that bundles query parameters, optional test data, in-session
 * attributes and optional user identifiers under snake_case JSON keys.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.InSessionAttributes
import com.moengage.core.internal.model.network.UserIdentifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, testData and identifiers may be absent because they default to null, but
 * queryParams and userSessionAttributes have no default and must be present.
 */
@Serializable
internal data class InAppMetaPayload(
    @SerialName("query_params")
    val queryParams: JsonObject,
    @SerialName("test_data")
    val testData: JsonObject? = null,
    @SerialName("user_session_attributes")
    val userSessionAttributes: InSessionAttributes,
    @SerialName("identifiers")
    val identifiers: UserIdentifiers? = null
)
