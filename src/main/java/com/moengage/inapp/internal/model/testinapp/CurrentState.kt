/*
 * Serializable snapshot of a screen name and the set of context strings that go with it.
 */
package com.moengage.inapp.internal.model.testinapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CurrentState(
    @SerialName("screenName")
    val screenName: String,
    @SerialName("context")
    val context: Set<String>
)
