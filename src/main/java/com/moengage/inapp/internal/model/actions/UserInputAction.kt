/*
 * Ties a UserInputType to the widget with the Int widgetId and holds further Actions, so actions
 * can nest into a tree.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.internal.model.enums.UserInputType
import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

class UserInputAction internal constructor(
        actionType: ActionType,
        val userInputType: UserInputType,
        val widgetId: Int,
        val actions: List<Action>
) : Action(actionType) {

    override fun toString(): String {
        // Nested actions print through their own toString, so the output grows with nesting depth.
        return "UserInputAction(userInputType=$userInputType, widgetId=$widgetId, actions=$actions) ${super.toString()}"
    }
}
