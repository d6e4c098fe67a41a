/*
 * Builds the hideSoftKeyBoard() log line for skipping the hide off TV.
 */
package com.moengage.inapp.internal.engine

internal object HideKeyboardNotTvLog : () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : Not a TV platform, keyboard hiding not required"
}
