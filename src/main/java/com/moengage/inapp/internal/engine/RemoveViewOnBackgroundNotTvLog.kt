package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Shares the RemoveViewOnBackgroundLog prefix and adds a note about the platform type.
 */
internal object RemoveViewOnBackgroundNotTvLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG removeViewOnAppBackgroundIfRequired() : platform type is not tv"
}
