package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Same shape: the text stops at the colon and adds no further detail.
 */
internal object GenerateBitmapLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG generateBitmapFromRes() : "
}
