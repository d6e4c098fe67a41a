/*
 * Data class pairing a required background with a required border.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border

data class RatingIconStyle(val background: Background, val border: Border) {
    /**
     * Replaces the generated data-class toString with a brace-delimited form.
     */
    override fun toString(): String {
        return "RatingIconStyle{background:$background,border:$border}"
    }
}
