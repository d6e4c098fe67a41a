package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Same prefix as StateListDrawableLog, with "completed" appended.
 */
internal object StateListDrawableCompletedLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG getStateLisDrawable() : completed"
}
