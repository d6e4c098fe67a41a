/*
 * An Action aimed at a widget by integer id, carrying mutable text content that may be assigned
 * after construction.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

internal class SetTextAction(actionType: ActionType, val widgetId: Int) : Action(actionType) {
    /**
     * Starts null, and toString prints the word null until content is assigned.
     */
    var content: String? = null

    override fun toString(): String {
        return "SetTextAction(widgetId=$widgetId, content=$content) ${super.toString()}"
    }
}
