/*
 * Builds the log line for handleDismissForTV() removing its runnables.
 */
package com.moengage.inapp.internal.engine

internal object HandleDismissTvRunnablesLog : () -> String {
    override fun invoke(): String = "$TAG handleDismissForTV() : removing runnables"
}
