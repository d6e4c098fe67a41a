/*
 * Builds the same hideSoftKeyBoard() label text as HideKeyboardEmptyLog does.
 */
package com.moengage.inapp.internal.engine

internal object HideKeyboardLog : () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : "
}
