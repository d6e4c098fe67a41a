/*
 * Builds the addAction() log line for a view with no actionType.
 */
package com.moengage.inapp.internal.engine

internal object AddActionNoActionTypeLog : () -> String {
    override fun invoke(): String = "$TAG addAction() : View does not have any actionType."
}
