package com.moengage.inapp.model.actions

import com.moengage.inapp.model.enums.ActionType

/**
 * Action the app handles itself, with the key-value pairs set on the dashboard.
 */
class CustomAction internal constructor(
    actionType: ActionType,
    val keyValuePairs: Map<String, Any>
) : Action(actionType) {
    override fun toString(): String = "CustomAction(keyValuePairs=$keyValuePairs) ${super.toString()}"
}
