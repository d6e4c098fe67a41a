/*
 * Stand-in for the maker's core SDK's user identifiers model, written from this library's calls.
 */
package com.moengage.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's unique id and identity attributes (identifier name to value), sent as "identifiers".
 */
@Serializable
public data class UserIdentifiers(
    @SerialName("uid") public val uniqueId: String? = null,
    @SerialName("identities") public val userAttributesUniqueId: Map<String, String>? = null
)
