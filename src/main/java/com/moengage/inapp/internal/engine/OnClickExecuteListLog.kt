/*
 * Builds the onClick() log line listing all candidate actions, formatted only when invoke() runs.
 */
package com.moengage.inapp.internal.engine

import com.moengage.inapp.model.actions.Action

internal class OnClickExecuteListLog(
    private val actions: List<Action>,
) : () -> String {
    override fun invoke(): String = "$TAG onClick() : Will try to execute actionType: $actions"
}
