package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Captures nothing, so each invoke returns an equal string.
 */
internal object HandleDismissTvRunnablesLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG handleDismissForTV() : removing runnables"
}
