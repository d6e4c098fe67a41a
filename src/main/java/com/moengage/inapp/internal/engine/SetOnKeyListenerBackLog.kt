/*
 * Builds the log line for setOnKeyListener() seeing a back button press.
 */
package com.moengage.inapp.internal.engine

internal object SetOnKeyListenerBackLog : () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : on back button pressed"
}
