/*
 * Adds an optional border, a real height and a rating count to a copied InAppStyle.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Border

open class BaseRatingStyle(
    inAppStyle: InAppStyle,
    val border: Border?,
    val realHeight: Double,
    val numberOfRatings: Int
) : InAppStyle(inAppStyle)
