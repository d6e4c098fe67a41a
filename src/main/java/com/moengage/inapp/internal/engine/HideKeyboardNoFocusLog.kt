/*
 * Builds the log line for hideSoftKeyBoard() finding no focused view.
 */
package com.moengage.inapp.internal.engine

internal object HideKeyboardNoFocusLog : () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : None of the view is in the focus"
}
