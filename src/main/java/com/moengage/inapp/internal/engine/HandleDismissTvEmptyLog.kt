package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Produces the same text as HandleDismissTvLog.
 */
internal object HandleDismissTvEmptyLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG handleDismissForTV() : "
}
