package com.moengage.inapp.internal.model

/**
 * An RGB colour with channels 0-255 and an alpha of 0.0 (transparent) to 1.0 (opaque).
 */
data class Color(val red: Int, val green: Int, val blue: Int, val alpha: Float)
