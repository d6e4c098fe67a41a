package com.moengage.inapp.internal.html

import com.moengage.core.Properties
import com.moengage.core.model.GeoLocation
import com.moengage.inapp.internal.isValidJavaScriptString
import org.json.JSONObject

internal class WebCallbackParser {

    /**
     * Builds one Properties from three independent JSON maps. A null, blank or invalid map is
     * skipped, so three missing maps give empty Properties, still marked non-interactive if asked.
     */
    internal fun toProperties(
        generalAttrJson: String?,
        locationAttrJson: String?,
        dateAttrJson: String?,
        nonInteractive: Boolean,
    ): Properties {
        val properties = Properties()

        // Add general attributes to properties
        addGeneralAttributes(generalAttrJson, properties)

        // Add location attributes to properties
        addLocationAttributes(locationAttrJson, properties)

        // Add date attributes to properties
        addDateAttributes(dateAttrJson, properties)

        if (nonInteractive) {
            properties.setNonInteractive()
        }

        return properties
    }

    private fun addGeneralAttributes(generalAttrJson: String?, properties: Properties) {
        if (generalAttrJson.isNullOrBlank() || !isValidJavaScriptString(generalAttrJson)) {
            return // Skip if attributes JSON is null, blank, or not a valid JS string
        }

        // JSONObject throws JSONException if the text is not a JSON object; nothing here catches
        // it.
        val attributesJson = JSONObject(generalAttrJson)
        val keys = attributesJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.isNullOrBlank()) continue

            // Values go in as org.json parsed them, so nested objects stay JSONObject or
            // JSONArray.
            properties.addAttribute(key, attributesJson[key])
        }
    }

    private fun addLocationAttributes(locationAttrJson: String?, properties: Properties) {
        if (locationAttrJson.isNullOrBlank() || !isValidJavaScriptString(locationAttrJson)) {
            return // Skip if attributes JSON is null, blank, or not a valid JS string
        }

        val locationJson = JSONObject(locationAttrJson)
        val keys = locationJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Each location value must be a JSON object with numeric latitude and longitude; any
            // other shape throws here or in getDouble.
            val value = locationJson[key] as JSONObject
            if (key.isNullOrBlank()) continue

            properties.addAttribute(key, GeoLocation(value.getDouble("latitude"), value.getDouble("longitude")))
        }
    }

    private fun addDateAttributes(dateAttrJson: String?, properties: Properties) {
        if (dateAttrJson.isNullOrBlank() || !isValidJavaScriptString(dateAttrJson)) {
            return // Skip if date attributes JSON is null, blank, or not a valid JS string
        }

        val dateAttributeJson = JSONObject(dateAttrJson)
        val keys = dateAttributeJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.isNullOrBlank()) continue

            val dateStringIso = dateAttributeJson.getString(key)
            properties.addDateIso(key, dateStringIso)
        }
    }
}
