/*
 * Builds the log line for setOnKeyListener() starting the exit animation.
 */
package com.moengage.inapp.internal.engine

internal object SetOnKeyListenerAnimateLog : () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : animate exit"
}
