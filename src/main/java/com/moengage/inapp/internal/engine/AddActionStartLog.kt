/*
 * Builds the log line marking that addAction() is about to add an action.
 */
package com.moengage.inapp.internal.engine

internal object AddActionStartLog : () -> String {
    override fun invoke(): String = "$TAG addAction() : will add action"
}
