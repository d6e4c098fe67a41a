package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The message carries no detail beyond the method name and the word "Error."
 */
internal object OnClickErrorLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG onClick() : Error."
}
