/*
 * Adds to the shared InAppStyle, which it copies through the super constructor, what a button
 * needs to draw its label and frame; a null background, border or focused style means the button
 * has no such part.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.Font
import com.moengage.inapp.internal.model.enums.ViewAlignment

/**
 * Style of a button; [minHeight] is in dp.
 */
internal class ButtonStyle(
    inAppStyle: InAppStyle,
    val font: Font,
    val background: Background?,
    val border: Border?,
    val minHeight: Double,
    val textAlignment: ViewAlignment,
    val focusedStateStyle: FocusedStateTextStyle?
) : InAppStyle(inAppStyle) {
    /**
     * This class's own fields are printed first, then the inherited InAppStyle's string after a
     * space.
     */
    override fun toString(): String =
        "ButtonStyle(font=$font, background=$background, border=$border, minHeight=$minHeight, " +
            "textAlignment=$textAlignment, focusedStateStyle=$focusedStateStyle) ${super.toString()}"
}
