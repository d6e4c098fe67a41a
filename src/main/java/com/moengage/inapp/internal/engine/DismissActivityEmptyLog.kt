/*
 * Builds a TAG-prefixed dismissMoEngageActivityIfNeeded() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object DismissActivityEmptyLog : () -> String {
    override fun invoke(): String = "$TAG dismissMoEngageActivityIfNeeded() : "
}
