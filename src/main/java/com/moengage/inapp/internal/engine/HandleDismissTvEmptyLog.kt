/*
 * Builds a TAG-prefixed handleDismissForTV() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object HandleDismissTvEmptyLog : () -> String {
    override fun invoke(): String = "$TAG handleDismissForTV() : "
}
