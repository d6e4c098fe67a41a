/*
 * Carries the text to copy and an optional message as an Action of the given type.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

class CopyAction internal constructor(actionType: ActionType, val message: String?, val textToCopy: String) : Action(actionType) {

    override fun toString(): String {
        // Only textToCopy is quoted, so a null message prints as a bare null.
        return "CopyAction(message=$message, textToCopy='$textToCopy') ${super.toString()}"
    }
}
