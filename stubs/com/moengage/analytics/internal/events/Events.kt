/*
 * Stand-in for the maker's analytics module, written from this library's calls.
 */
package com.moengage.analytics.internal.events

import com.moengage.core.model.GeoLocation
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A copy of tracked event attributes in the form the condition evaluator reads: JSON nulls are left
 * out, dates become ISO-8601 strings, locations {"latitude", "longitude"} and nested JSON is copied.
 */
public fun JSONObject.transformEventAttributesForEvaluationPackage(): JSONObject {
    fun convert(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.transformEventAttributesForEvaluationPackage()
        is JSONArray -> JSONArray().also { array -> (0 until value.length()).forEach { array.put(convert(value.opt(it))) } }
        is GeoLocation -> value.toJson()
        is Date -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(value)
        else -> value
    }
    val result = JSONObject()
    keys().forEach { key -> convert(opt(key))?.let { result.put(key, it) } }
    return result
}
