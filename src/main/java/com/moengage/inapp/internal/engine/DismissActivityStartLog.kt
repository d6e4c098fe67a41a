/*
 * Builds the log line for dismissMoEngageActivityIfNeeded() finishing the activity.
 */
package com.moengage.inapp.internal.engine

internal object DismissActivityStartLog : () -> String {
    override fun invoke(): String = "$TAG dismissMoEngageActivityIfNeeded() : Finishing MoEngage Activity"
}
