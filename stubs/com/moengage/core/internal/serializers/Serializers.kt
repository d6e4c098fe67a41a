/*
 * Stand-in for the maker's core SDK's org.json to kotlinx JSON converters, written from this
 * library's calls.
 */
package com.moengage.core.internal.serializers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

public fun JSONObject.toJsonObject(): JsonObject = toJsonElement() as JsonObject

/**
 * Converts org.json values (objects, arrays, JSONObject.NULL), maps, collections and primitives;
 * anything else becomes its string form.
 */
public fun Any?.toJsonElement(): JsonElement = when (this) {
    null, JSONObject.NULL -> JsonNull
    is JsonElement -> this
    is JSONObject -> JsonObject(keys().asSequence().associateWith { opt(it).toJsonElement() })
    is JSONArray -> JsonArray((0 until length()).map { opt(it).toJsonElement() })
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}
