/*
 * Adds to the shared InAppStyle what a text widget needs for its font, frame, alignment, starting
 * visibility and line limit; a null background, border or focused style means that part is absent.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.Font
import com.moengage.inapp.internal.model.enums.ViewAlignment
import com.moengage.inapp.internal.model.enums.VisibilityType

/**
 * Style of a text widget. A [maxLines] of -1 means no line limit.
 */
internal class TextStyle(
    inAppStyle: InAppStyle,
    val font: Font,
    val background: Background?,
    val border: Border?,
    val textAlignment: ViewAlignment,
    val visibility: VisibilityType,
    val maxLines: Int,
    val focusedStateStyle: FocusedStateTextStyle?
) : InAppStyle(inAppStyle) {
    /**
     * This class's own fields come first, followed after a space by the base InAppStyle's own
     * string.
     */
    override fun toString(): String =
        "TextStyle(font=$font, background=$background, border=$border, textAlignment=$textAlignment, " +
            "visibility=$visibility, maxLines=$maxLines, focusedStateStyle=$focusedStateStyle) ${super.toString()}"
}
