/*
 * An Action subclass with no fields of its own, adding only a labelled toString that appends the
 * base Action's text.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

internal class DismissAction(actionType: ActionType) : Action(actionType) {
    override fun toString(): String {
        return "DismissAction() ${super.toString()}"
    }
}
