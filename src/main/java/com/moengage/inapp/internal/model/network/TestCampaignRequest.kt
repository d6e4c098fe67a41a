/*
 * Serializable body whose identifiers object is written under the key "identifiers" and is null by
 * default.
 */
package com.moengage.inapp.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TestCampaignRequest(@SerialName("identifiers") val identifiers: JsonObject? = null)
