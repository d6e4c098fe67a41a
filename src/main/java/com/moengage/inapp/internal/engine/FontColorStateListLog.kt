package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The text ends at the colon; nothing follows the method name.
 */
internal object FontColorStateListLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG getFontColorStateList() : "
}
