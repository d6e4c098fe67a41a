/*
 * An Action that holds an ordered list of Condition entries and an integer widget id, and whose
 * toString prints both before the base Action's string.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

internal class ConditionAction(
    actionType: ActionType,
    val conditions: List<Condition>,
    val widgetId: Int
) : Action(actionType) {
    override fun toString(): String {
        return "ConditionAction(conditions=$conditions, widgetId=$widgetId) ${super.toString()}"
    }
}
