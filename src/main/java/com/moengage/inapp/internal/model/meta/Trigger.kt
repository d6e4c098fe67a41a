/*
 * Wraps a trigger JSON object and rebuilds its primary event conditions on every access.
 */
package com.moengage.inapp.internal.model.meta

import org.json.JSONObject

internal data class Trigger(val triggerCondition: JSONObject) {
    /**
     * The events of primary_condition.included_filters.filters, each with its attribute filter.
     */
    val primaryConditions: List<TriggerCondition>
        get() {
            // If primary_condition, included_filters or filters is missing, the result is an empty
            // list.
            val filters = triggerCondition.optJSONObject("primary_condition")
                ?.optJSONObject("included_filters")?.optJSONArray("filters") ?: return emptyList()
            // Entries that are not objects are skipped. An entry without action_name makes
            // getString throw.
            return (0 until filters.length()).mapNotNull { filters.optJSONObject(it) }
                .map { TriggerCondition(it.getString("action_name"), it.optJSONObject("attributes")) }
        }
}
