/*
 * An Action that wraps a nested list of further actions, and whose toString prints that list
 * followed by the base Action's string.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

internal class RatingChangeAction(
    actionType: ActionType,
    val actions: List<Action>
) : Action(actionType) {
    override fun toString(): String {
        return "RatingChangeAction(actions=$actions) ${super.toString()}"
    }
}
