package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The text ends at the colon, with no further detail.
 */
internal object RemoveNudgeFromCacheLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG removeNonIntrusiveNudgeFromCache() : "
}
