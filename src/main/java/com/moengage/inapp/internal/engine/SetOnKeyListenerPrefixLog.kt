/*
 * Builds, when invoked, the TAG-prefixed setOnKeyListener() log prefix with a trailing space.
 */
package com.moengage.inapp.internal.engine

internal object SetOnKeyListenerPrefixLog : Function0<String> {
    override fun invoke(): String {
        return "$TAG setOnKeyListener() : "
    }
}
