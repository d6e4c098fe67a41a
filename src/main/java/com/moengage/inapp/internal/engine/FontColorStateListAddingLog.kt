package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Shares its prefix with FontColorStateListLog and differs only in the suffix.
 */
internal object FontColorStateListAddingLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG getFontColorStateList() : adding color"
}
