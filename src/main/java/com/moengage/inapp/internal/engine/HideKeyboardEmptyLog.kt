package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Produces the same text as HideKeyboardLog.
 */
internal object HideKeyboardEmptyLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : "
}
