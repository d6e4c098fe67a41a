package com.moengage.inapp.internal.engine

import com.moengage.inapp.model.actions.Action
import kotlin.jvm.internal.Lambda

/**
 * Holds a reference to the action and renders its text only when invoked.
 */
internal class OnClickExecuteActionLog(
    private val action: Action,
) : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG onClick() : Will execute actionType: $action"
}
