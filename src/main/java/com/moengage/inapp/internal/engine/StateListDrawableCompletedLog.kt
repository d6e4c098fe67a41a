/*
 * Builds the log line marking that getStateLisDrawable() has completed.
 */
package com.moengage.inapp.internal.engine

internal object StateListDrawableCompletedLog : () -> String {
    override fun invoke(): String = "$TAG getStateLisDrawable() : completed"
}
