package com.moengage.inapp.internal.model.testinapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * This class represents the test in-app event.
 *
 * @property name Event name.
 * @property attributes Event attributes.
 * @property currentState Current SDK state.
 * @property timestamp Event timestamp.
 */
@Serializable
internal data class TestInAppEvent(
    @SerialName("name") val name: String,
    @SerialName("attributes") val attributes: JsonObject,
    @SerialName("currentState") val currentState: CurrentState,
    @SerialName("timestamp") val timestamp: String
)
