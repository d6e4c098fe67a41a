/*
 * Serialized by kotlinx.serialization; campaignId is keyed by its own property name, the other
 * three use their snake_case SerialName keys, and campaignAttributes stays an untyped JsonObject.
 */
package com.moengage.inapp.internal.model.testinapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TestInAppMeta(
    val campaignId: String,
    @SerialName("moe_cid_attr")
    val campaignAttributes: JsonObject,
    @SerialName("session_start_time")
    val sessionStartTime: Long,
    @SerialName("test_inapp_version")
    val testInAppVersion: String
)
