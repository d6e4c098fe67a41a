package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Implements () -> String, so it fits wherever a zero-argument message supplier is expected.
 */
internal object DismissActivityStartLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG dismissMoEngageActivityIfNeeded() : Finishing MoEngage Activity"
}
