/*
 * Builds a TAG-prefixed getFontColorStateList() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object FontColorStateListLog : () -> String {
    override fun invoke(): String = "$TAG getFontColorStateList() : "
}
