/*
 * Builds the log line confirming addNextFocusToTheView() set next focus IDs.
 */
package com.moengage.inapp.internal.engine

internal object AddNextFocusSetLog : () -> String {
    override fun invoke(): String = "$TAG addNextFocusToTheView() : next focus IDs on the view are set."
}
