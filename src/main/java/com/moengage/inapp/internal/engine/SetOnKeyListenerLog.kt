/*
 * Builds a TAG-prefixed setOnKeyListener() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object SetOnKeyListenerLog : () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : "
}
