/*
 * Collects named string, boolean, JSON-object and string-collection values into one shared
 * builder, then builds them into a single JSON object payload. Each add method writes one key. If
 * writing throws, the method logs the error instead of passing it on.
 */
package com.moengage.inapp.internal.model.testinapp

import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.serializers.toJsonElement
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.inapp.internal.MODULE_TAG
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal class TestInAppAttributes {

    private val tag = "${MODULE_TAG}TestInAppAttributes"

    /**
     * This is the only state of the class: every addAttribute call writes into it and buildPayload
     * reads from it.
     */
    private val attributes: JsonObjectBuilder = JsonObjectBuilder()

    internal fun addAttribute(attributeName: String, attributeValue: String) {
        try {
            attributes.putString(attributeName, attributeValue)
        } catch (t: Throwable) {
            // The error is logged and not rethrown, so a caller never gets an exception when
            // adding an attribute.
            Logger.print(Logger.ERROR) { "$tag addAttribute() : " }
        }
    }

    internal fun addAttribute(attributeName: String, attributeValue: Boolean) {
        try {
            attributes.putBoolean(attributeName, attributeValue)
        } catch (t: Throwable) {
            Logger.print(Logger.ERROR) { "$tag addAttribute() : " }
        }
    }

    internal fun addAttribute(attributeName: String, attributeValue: JsonObject) {
        try {
            attributes.putJsonObject(attributeName, attributeValue)
        } catch (t: Throwable) {
            Logger.print(Logger.ERROR) { "$tag addAttribute() : " }
        }
    }

    fun buildPayload(): JsonObject {
        return attributes.build()
    }

    override fun toString(): String {
        return buildPayload().toString()
    }

    fun addAttribute(attributeName: String, attributeValue: Iterable<String>) {
        try {
            // Each string becomes one JSON element, kept in iteration order; an empty iterable
            // gives an empty array.
            val attrValue = JsonArray(attributeValue.map { it.toJsonElement() })
            attributes.put(attributeName, attrValue)
        } catch (t: Throwable) {
            Logger.print(Logger.ERROR) { "$tag addAttribute() : " }
        }
    }
}
