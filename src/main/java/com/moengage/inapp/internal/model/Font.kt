package com.moengage.inapp.internal.model

/**
 * Text font: the app's font resource name, the size in sp and the text colour.
 */
data class Font(val name: String, val size: Float, val color: Color)
