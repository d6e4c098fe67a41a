/*
 * Holds four Double offsets, one per side; data class equality compares all four.
 */
package com.moengage.inapp.internal.model

data class Margin(val left: Double, val right: Double, val top: Double, val bottom: Double)
