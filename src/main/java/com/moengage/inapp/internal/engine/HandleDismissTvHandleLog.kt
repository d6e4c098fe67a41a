package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The text is fixed, and one stateless object is reused for every invocation.
 */
internal object HandleDismissTvHandleLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG handleDismissForTV() : handle dismiss"
}
