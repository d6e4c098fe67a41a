package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Ends at the colon; the sibling SetOnKeyListener logs append their own detail.
 */
internal object SetOnKeyListenerLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : "
}
