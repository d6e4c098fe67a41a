/*
 * Builds the same handleDismissForTV() label text as HandleDismissTvEmptyLog does.
 */
package com.moengage.inapp.internal.engine

internal object HandleDismissTvLog : () -> String {
    override fun invoke(): String = "$TAG handleDismissForTV() : "
}
