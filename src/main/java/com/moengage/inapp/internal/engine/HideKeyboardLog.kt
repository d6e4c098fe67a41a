package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Produces the same text as HideKeyboardEmptyLog.
 */
internal object HideKeyboardLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : "
}
