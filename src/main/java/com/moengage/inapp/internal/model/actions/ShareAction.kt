/*
 * An Action holding the text to share, and whose toString wraps that text in single quotes before
 * appending the base Action's string.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

internal class ShareAction(actionType: ActionType, val shareText: String) : Action(actionType) {
    override fun toString(): String {
        return "ShareAction(shareText='$shareText') ${super.toString()}"
    }
}
