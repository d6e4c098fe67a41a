/*
 * Pairs an icon string with the style used to draw it.
 */
package com.moengage.inapp.internal.model.customrating

import com.moengage.inapp.internal.model.style.RatingIconStyle

internal data class RatingIconState(
    val style: RatingIconStyle,
    val icon: String
)
