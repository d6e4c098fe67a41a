/*
 * Holds per-side offsets as whole Int values, unlike the Double-based Margin and Padding.
 */
package com.moengage.inapp.internal.model

data class Spacing(
    val left: Int,
    val right: Int,
    val top: Int,
    val bottom: Int
)
