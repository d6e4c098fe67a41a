/*
 * Builds a TAG-prefixed hideSoftKeyBoard() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object HideKeyboardEmptyLog : () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : "
}
