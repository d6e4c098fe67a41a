/*
 * Builds, when invoked, the TAG-prefixed setOnKeyListener() log label ending in a colon.
 */
package com.moengage.inapp.internal.engine

internal object SetOnKeyListenerColonLog : Function0<String> {
    override fun invoke(): String {
        return "$TAG setOnKeyListener() :"
    }
}
