/*
 * Abstract base for actions, holding the ActionType that each subclass passes to its constructor.
 */
package com.moengage.inapp.model.actions

import com.moengage.inapp.model.enums.ActionType
import kotlin.jvm.JvmField

abstract class Action(@JvmField val actionType: ActionType) {
    override fun toString(): String {
        return """Action(actionType=$actionType)"""
    }
}
