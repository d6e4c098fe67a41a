package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.enums.ClosePosition

/**
 * Style of the close button; [position] is the corner it floats to.
 */
internal class CloseStyle(
    inAppStyle: InAppStyle,
    val background: Background?,
    val border: Border?,
    val position: ClosePosition
) : InAppStyle(inAppStyle) {
    override fun toString(): String =
        "CloseStyle(background=$background, border=$border, position=$position) ${super.toString()}"
}
