package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Has arity 0 and no state, so the singleton form is enough.
 */
internal object SetOnKeyListenerAnimateLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : animate exit"
}
