/*
 * Action subclass that adds a request count; the caller still supplies its ActionType.
 */
package com.moengage.inapp.model.actions

import com.moengage.inapp.model.enums.ActionType

internal class RequestNotificationAction(actionType: ActionType, val requestCount: Int) :
    Action(actionType) {

    override fun toString(): String {
        return """RequestNotificationAction(requestCount=$requestCount)"""
    }
}
