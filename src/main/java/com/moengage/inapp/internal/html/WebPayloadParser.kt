/*
 * Builds an SDK Properties object from up to three JSON strings passed from web content: general
 * attributes, location attributes and date attributes. Each string is skipped when it is null,
 * blank or rejected by isValidJavaScriptString. Otherwise it is parsed and each non-blank key is
 * added. The non-interactive flag is applied last.
 */
package com.moengage.inapp.internal.html

import com.moengage.core.Properties
import com.moengage.core.model.GeoLocation
import com.moengage.inapp.internal.isValidJavaScriptString
import org.json.JSONObject

/**
 * This class is responsible for converting hybrid properties to SDK specific properties.
 */
internal class WebPayloadParser {

    /**
     * Parse failures are not caught here, so a JSONException from any of the three steps reaches
     * the caller.
     */
    internal fun toProperties(
        generalAttrJson: String?,
        locationAttrJson: String?,
        dateAttrJson: String?,
        nonInteractive: Boolean
    ): Properties {
        val properties = Properties()
        addGeneralAttributes(generalAttrJson, properties)
        addLocationAttributes(locationAttrJson, properties)
        addDateAttributes(dateAttrJson, properties)

        if (nonInteractive) {
            properties.setNonInteractive()
        }
        return properties
    }

    private fun addGeneralAttributes(generalAttrJson: String?, properties: Properties) {
        // Returning early leaves the properties unchanged, so any of the inputs may be omitted.
        if (generalAttrJson.isNullOrBlank() || !isValidJavaScriptString(generalAttrJson)) return

        val attributesJson = JSONObject(generalAttrJson)

        val iterator = attributesJson.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (key.isBlank()) continue

            // The value is passed exactly as JSONObject.get returns it, so nested objects and
            // arrays keep their JSON types.
            properties.addAttribute(key, attributesJson.get(key))
        }
    }

    private fun addLocationAttributes(locationAttrJson: String?, properties: Properties) {
        if (locationAttrJson.isNullOrBlank() || !isValidJavaScriptString(locationAttrJson)) return

        val locationJson = JSONObject(locationAttrJson)
        val iterator = locationJson.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Each entry must be an object with numeric latitude and longitude fields; getDouble
            // throws JSONException when one is missing or not numeric.
            val value = locationJson[key] as JSONObject
            if (key.isBlank()) continue

            properties.addAttribute(
                key,
                GeoLocation(value.getDouble("latitude"), value.getDouble("longitude"))
            )
        }
    }

    private fun addDateAttributes(dateAttrJson: String?, properties: Properties) {
        if (dateAttrJson.isNullOrBlank() || !isValidJavaScriptString(dateAttrJson)) return

        val dateAttributeJson = JSONObject(dateAttrJson)
        val iterator = dateAttributeJson.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (key.isBlank()) continue

            val value = dateAttributeJson.getString(key)
            // The date string goes straight to addDateIso, with no format check made here.
            properties.addDateIso(key, value)
        }
    }
}
