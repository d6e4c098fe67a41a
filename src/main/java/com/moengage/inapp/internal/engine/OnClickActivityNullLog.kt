/*
 * Builds the log line for onClick() returning early on a null activity.
 */
package com.moengage.inapp.internal.engine

internal object OnClickActivityNullLog : () -> String {
    override fun invoke(): String = "$TAG onClick() : Activity is null, Returning"
}
