/*
 * Model for a custom rating component, carrying a style and rating icons keyed by integer, with no
 * text content.
 */
package com.moengage.inapp.internal.model.components

import com.moengage.inapp.internal.model.customrating.RatingIcon
import com.moengage.inapp.internal.model.style.InAppStyle

internal class CustomRatingComponent(
    style: InAppStyle,
    val ratingIcons: Map<Int, RatingIcon>
) : InAppComponent(null, style) {
    override fun toString(): String {
        return "CustomRatingComponent{style=${super.toString()},ratingIcons=$ratingIcons}"
    }

}
