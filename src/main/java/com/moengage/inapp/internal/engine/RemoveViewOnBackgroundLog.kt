package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Ends at the colon; RemoveViewOnBackgroundNotTvLog adds a detail suffix to the same prefix.
 */
internal object RemoveViewOnBackgroundLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG removeViewOnAppBackgroundIfRequired() : "
}
