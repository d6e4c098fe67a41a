/*
 * Builds a TAG-prefixed removeNonIntrusiveNudgeFromCache() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object RemoveNudgeFromCacheLog : () -> String {
    override fun invoke(): String = "$TAG removeNonIntrusiveNudgeFromCache() : "
}
