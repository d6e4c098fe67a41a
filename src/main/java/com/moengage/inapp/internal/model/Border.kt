package com.moengage.inapp.internal.model

/**
 * A view's border; radius and width are in dp, and a null colour draws no stroke colour.
 */
data class Border(val color: Color?, val radius: Double, val width: Double)
