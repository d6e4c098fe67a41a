/*
 * Builds a TAG-prefixed getStateLisDrawable() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object StateListDrawableLog : () -> String {
    override fun invoke(): String = "$TAG getStateLisDrawable() : "
}
