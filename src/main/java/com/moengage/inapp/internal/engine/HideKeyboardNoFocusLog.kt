package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The text is fixed; as a singleton, no new lambda instance is created per log call.
 */
internal object HideKeyboardNoFocusLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : None of the view is in the focus"
}
