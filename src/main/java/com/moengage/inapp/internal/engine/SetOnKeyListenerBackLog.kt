package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The text is fixed; one shared instance serves every call.
 */
internal object SetOnKeyListenerBackLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : on back button pressed"
}
