/*
 * Carries a phone number and a message body, both non-null, as an Action of the given type.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

class SmsAction internal constructor(actionType: ActionType, val phoneNumber: String, val message: String) : Action(actionType) {

    override fun toString(): String {
        // Both fields are quoted, and then the base Action's text is appended.
        return "SmsAction(phoneNumber='$phoneNumber', message='$message') ${super.toString()}"
    }
}
