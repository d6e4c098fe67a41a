package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Animation
import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.ViewAlignment

/**
 * Style of a container. A non-null [displaySize] makes the nudge resizeable; [contentAlignment]
 * places the children inside the container.
 */
internal class ContainerStyle(
    inAppStyle: InAppStyle,
    val border: Border?,
    val background: Background?,
    val animation: Animation?,
    val displaySize: DisplaySize?,
    val contentAlignment: ViewAlignment
) : InAppStyle(inAppStyle) {
    override fun toString(): String =
        "ContainerStyle(border=$border, background=$background, animation=$animation, " +
            "displaySize=$displaySize, contentAlignment=$contentAlignment) ${super.toString()}"
}
