/*
 * Pairs a raw JSON condition attribute with the list of actions tied to it.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import org.json.JSONObject

internal data class Condition(
    val conditionAttribute: JSONObject,
    val actions: List<Action>
)
