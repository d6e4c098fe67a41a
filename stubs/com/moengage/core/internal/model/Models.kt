/*
 * Stand-in for the maker's core SDK's internal models, written from this library's calls.
 */
package com.moengage.core.internal.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

public data class ViewDimension(public var width: Int, public var height: Int)

/**
 * A tracked event: [dataPoint] is the stored data point as a JSON string, [time] in milliseconds.
 */
public class Event(
    public val name: String,
    public val attributes: JSONObject,
    public val dataPoint: String,
    public val time: Long
) {
    override fun toString(): String = "Event(name=$name, attributes=$attributes, time=$time)"
}

public enum class DeviceType { MOBILE, TABLET, TV }

public enum class DataClearRequestTriggerPoint { DELETE_USER, UNREGISTER_USER, ENVIRONMENT_SWITCH, LOGOUT }

/**
 * Attributes of the current user session; serialised as the JSON object itself.
 */
@Serializable
@JvmInline
public value class InSessionAttributes(public val attributes: JsonObject)

public data class ModuleInfo(public val name: String, public val version: String)
