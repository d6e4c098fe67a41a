/*
 * Builds a TAG-prefixed generateBitmapFromRes() label with nothing after its colon.
 */
package com.moengage.inapp.internal.engine

internal object GenerateBitmapLog : () -> String {
    override fun invoke(): String = "$TAG generateBitmapFromRes() : "
}
