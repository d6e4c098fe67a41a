/*
 * Holds inner offsets per side as Doubles, in the order left, right, top, bottom.
 */
package com.moengage.inapp.internal.model

data class Padding(
    val left: Double, val right: Double,
    val top: Double, val bottom: Double
)
