/*
 * Stand-in for the maker's core SDK (public package), written from this library's calls: log levels,
 * the app-state helper and the event-attribute bag.
 */
package com.moengage.core

import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.model.GeoLocation
import org.json.JSONObject

/**
 * Log levels, least to most verbose; the ordinal is the Int level the logger also takes (1 = error).
 */
public enum class LogLevel { NO_LOG, ERROR, WARN, INFO, DEBUG, VERBOSE }

public object MoEAppStateHelper {
    /**
     * True while no activity of the app is started.
     */
    @JvmStatic
    public fun isAppBackground(): Boolean = !LifecycleManager.isAppForeground()
}

/**
 * Attributes of an event to be tracked. [attributes] holds them as JSON: plain values as given, dates
 * as their ISO-8601 string and locations as {"latitude", "longitude"}.
 */
public class Properties {
    public val attributes: JSONObject = JSONObject()
    private var isInteractive: Boolean = true

    public fun addAttribute(key: String, value: Any?): Properties = apply {
        attributes.put(key, if (value is GeoLocation) value.toJson() else value ?: JSONObject.NULL)
    }

    public fun addDateIso(key: String, isoDate: String): Properties = apply { attributes.put(key, isoDate) }

    public fun setNonInteractive(): Properties = apply { isInteractive = false }

    override fun toString(): String = "Properties(attributes=$attributes, isInteractive=$isInteractive)"
}
