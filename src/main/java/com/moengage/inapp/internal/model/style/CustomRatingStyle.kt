/*
 * Adds a RatingType to the rating style. All other arguments pass unchanged to BaseRatingStyle,
 * which copies the InAppStyle fields.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.enums.RatingType

class CustomRatingStyle(
    inAppStyle: InAppStyle,
    border: Border?,
    realHeight: Double,
    numberOfRatings: Int,
    val ratingType: RatingType
) : BaseRatingStyle(inAppStyle, border, realHeight, numberOfRatings)
