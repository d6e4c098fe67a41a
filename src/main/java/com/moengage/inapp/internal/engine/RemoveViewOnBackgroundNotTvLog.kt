/*
 * Builds the removeViewOnAppBackgroundIfRequired() log line for a platform that is not TV.
 */
package com.moengage.inapp.internal.engine

internal object RemoveViewOnBackgroundNotTvLog : () -> String {
    override fun invoke(): String = "$TAG removeViewOnAppBackgroundIfRequired() : platform type is not tv"
}
