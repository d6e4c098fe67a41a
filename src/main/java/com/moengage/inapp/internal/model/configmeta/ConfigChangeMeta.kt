/*
 * Mutable holder for an activity name and its orientation; orientation stays -1 until assigned.
 */
package com.moengage.inapp.internal.model.configmeta

internal class ConfigChangeMeta {

    var activityName: String? = null
    var activityOrientation: Int = -1

    override fun toString(): String {
        return "ConfigChangeMeta(activityName=$activityName, activityOrientation=$activityOrientation)"
    }
}
