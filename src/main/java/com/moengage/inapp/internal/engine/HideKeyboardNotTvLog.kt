package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The message is constant; only TAG can vary between invocations.
 */
internal object HideKeyboardNotTvLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG hideSoftKeyBoard() : Not a TV platform, keyboard hiding not required"
}
