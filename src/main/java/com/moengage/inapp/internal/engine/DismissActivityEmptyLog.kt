package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The message ends right after the colon, with no detail text.
 */
internal object DismissActivityEmptyLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG dismissMoEngageActivityIfNeeded() : "
}
