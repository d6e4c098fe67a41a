/*
 * Carries a phone number as an Action of the given type; the internal constructor limits creation
 * to this module.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

class CallAction internal constructor(
    actionType: ActionType,
    internal val phoneNumber: String
) : Action(actionType) {

    override fun toString(): String {
        // The base Action's text follows the quoted number.
        return "CallAction(phoneNumber='$phoneNumber') ${super.toString()}"
    }
}
