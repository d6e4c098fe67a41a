/*
 * Builds the onClick() log line naming one action, formatting it only when invoke() runs.
 */
package com.moengage.inapp.internal.engine

import com.moengage.inapp.model.actions.Action

internal class OnClickExecuteActionLog(
    private val action: Action,
) : () -> String {
    override fun invoke(): String = "$TAG onClick() : Will execute actionType: $action"
}
