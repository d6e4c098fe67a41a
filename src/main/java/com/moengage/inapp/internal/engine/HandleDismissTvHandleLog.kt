/*
 * Builds the log line for handleDismissForTV() as it handles a dismiss.
 */
package com.moengage.inapp.internal.engine

internal object HandleDismissTvHandleLog : () -> String {
    override fun invoke(): String = "$TAG handleDismissForTV() : handle dismiss"
}
