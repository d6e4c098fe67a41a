/*
 * Holds a custom rating element's style and its rating icons keyed by integer, and passes null as
 * the base component's first argument.
 */
package com.moengage.inapp.internal.model.customrating

import com.moengage.inapp.internal.model.components.InAppComponent
import com.moengage.inapp.internal.model.style.InAppStyle

internal class CustomRatingComponent(style: InAppStyle, val ratingIcons: Map<Int, RatingIcon>) :
  InAppComponent(null, style) {

  /**
   * The style part is whatever the base class's toString returns.
   */
  override fun toString(): String {
    return "CustomRatingComponent{" +
      "style=" + super.toString() +
      ",ratingIcons=" + ratingIcons +
      "}"
  }
}
