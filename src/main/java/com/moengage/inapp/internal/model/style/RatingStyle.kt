package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.Color

/**
 * Style of the star rating bar: the star [color] and whether half stars may be chosen.
 */
internal class RatingStyle(
    inAppStyle: InAppStyle,
    border: Border?,
    realHeight: Double,
    numberOfRatings: Int,
    val color: Color,
    val isHalfStepAllowed: Boolean
) : BaseRatingStyle(inAppStyle, border, realHeight, numberOfRatings) {
    override fun toString(): String =
        "RatingStyle(color=$color, isHalfStepAllowed=$isHalfStepAllowed, numberOfRatings=$numberOfRatings) ${super.toString()}"
}
