package com.moengage.inapp.internal.model.meta

import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.repository.triggerConditionToJson
import org.json.JSONObject

/**
 * This class represents a condition that is checked upon occurrence of an event.
 */
internal data class TriggerCondition(

    /**
     * Name of the event on which the check is to be made.
     */
    val eventName: String,

    /**
     * Attributes that will be checked for the given event.
     */
    val attributes: JSONObject?
) {

    /**
     * Declared outside the constructor, so it plays no part in equals, hashCode or copy.
     */
    private val tag = "TriggerCondition"

    override fun toString(): String {
        return try {
            triggerConditionToJson(this).toString(4)
        } catch (ex: Throwable) {
            Logger.print(Logger.ERROR, ex) { "$tag toString(): Exception while converting TriggerCondition to String" }
            // Falls back to Any's class-name-and-hash form, because overriding toString stops the
            // data class from generating its own.
            super.toString()
        }
    }
}
