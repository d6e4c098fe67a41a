/*
 * Builds, when invoked, the TAG-prefixed setOnKeyListener() message reporting that a view is
 * removed.
 */
package com.moengage.inapp.internal.engine

internal object SetOnKeyListenerRemovingViewLog : Function0<String> {
    override fun invoke(): String {
        return "$TAG setOnKeyListener() : removing view"
    }
}
