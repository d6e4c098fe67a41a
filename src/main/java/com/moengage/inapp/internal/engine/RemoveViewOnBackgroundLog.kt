/*
 * Builds a TAG-prefixed removeViewOnAppBackgroundIfRequired() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object RemoveViewOnBackgroundLog : () -> String {
    override fun invoke(): String = "$TAG removeViewOnAppBackgroundIfRequired() : "
}
