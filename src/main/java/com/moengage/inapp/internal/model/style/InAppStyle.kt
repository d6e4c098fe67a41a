/*
 * Holds the shared layout values (size, margin, padding, display and focusable flags, alignment)
 * that the other style classes extend through the copy constructor.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.Padding
import com.moengage.inapp.internal.model.enums.ViewAlignment

open class InAppStyle(
    val height: Double,
    val width: Double,
    val margin: Margin,
    val padding: Padding,
    val display: Boolean,
    val isFocusable: Boolean,
    val viewAlignment: ViewAlignment
) {
    /**
     * Subclasses call this copy constructor to take every field from an existing style. Margin and
     * Padding are passed as the same references, not duplicated.
     */
    constructor(inAppStyle: InAppStyle) : this(
        inAppStyle.height,
        inAppStyle.width,
        inAppStyle.margin,
        inAppStyle.padding,
        inAppStyle.display,
        inAppStyle.isFocusable,
        inAppStyle.viewAlignment
    )

    override fun toString(): String {
        return "InAppStyle(height=$height, width=$width, margin=$margin, padding=$padding, display=$display, isFocusable=$isFocusable, viewAlignment=$viewAlignment)"
    }
}
