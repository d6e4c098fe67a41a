/*
 * Copies the background, border and start-focus flag from a given BaseFocusedStateStyle and adds a
 * font.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Font

class FocusedStateTextStyle(
    val font: Font,
    baseFocusedStateStyle: BaseFocusedStateStyle
) : BaseFocusedStateStyle(
    baseFocusedStateStyle.background,
    baseFocusedStateStyle.border,
    baseFocusedStateStyle.hasStartFocus
) {
    /**
     * The result is the font part, a space, then the base class text.
     */
    override fun toString(): String {
        return "FocusedStateTextStyle(font=$font) ${super.toString()}"
    }
}
