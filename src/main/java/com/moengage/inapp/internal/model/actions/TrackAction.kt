/*
 * Describes one item to track: a DataTrackType, a name, an optional value and an attribute map,
 * carried as an Action of the given type.
 */
package com.moengage.inapp.internal.model.actions

import com.moengage.inapp.internal.model.enums.DataTrackType
import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.ActionType

class TrackAction internal constructor(
    actionType: ActionType,
    val trackType: DataTrackType,
    val value: String?,
    val name: String,
    val attributes: Map<String, Any>
) : Action(actionType) {

    override fun toString(): String {
        // The attribute map prints through its own toString.
        return "TrackAction(trackType=$trackType, value=$value, name=$name, attributes=$attributes) ${super.toString()}"
    }
}
