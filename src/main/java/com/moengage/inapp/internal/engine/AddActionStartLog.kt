package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * A singleton with arity 0; the message text is built only when invoke runs.
 */
internal object AddActionStartLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG addAction() : will add action"
}
