/*
 * Converts an in-app trigger into nested JSON, with triggerToJson gathering each primary
 * condition, as serialized by triggerConditionToJson, into one filters array.
 */
package com.moengage.inapp.internal.repository

import com.moengage.inapp.internal.model.meta.Trigger
import com.moengage.inapp.internal.model.meta.TriggerCondition
import org.json.JSONArray
import org.json.JSONObject

internal fun triggerToJson(trigger: Trigger?): JSONObject? {
    // A null trigger yields null rather than an empty object.
    if (trigger == null) return null
    val triggerJson = JSONObject()

    val primaryConditionFilters = JSONArray()
    trigger.primaryConditions.forEach {
        primaryConditionFilters.put(triggerConditionToJson(it))
    }
    // The result has the shape primary_condition.included_filters.filters, and a trigger with no
    // primary conditions gives an empty array there.
    triggerJson.put("primary_condition",JSONObject().put("included_filters",JSONObject().put("filters", primaryConditionFilters)))
    return triggerJson
}

internal fun triggerConditionToJson(triggerCondition: TriggerCondition): JSONObject {
    val conditionJson = JSONObject()
    conditionJson.put("action_name", triggerCondition.eventName)
    // Null attributes and empty attributes both become an empty JSON object.
    conditionJson.put("attributes", if(triggerCondition.attributes == null || triggerCondition.attributes?.length() == 0) JSONObject() else triggerCondition.attributes)
    return conditionJson
}
