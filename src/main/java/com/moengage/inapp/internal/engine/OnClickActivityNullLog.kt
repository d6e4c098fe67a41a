package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The arity 0 passed to Lambda matches the no-argument invoke below.
 */
internal object OnClickActivityNullLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG onClick() : Activity is null, Returning"
}
